package com.dradara.sdk.properties;

/**
 * Declares an empty public class with no fields or methods.
 */
public class ISourceProperty {
}

/*
 * An enum with one constant, NONE, and no fields or methods.
 */
package com.dradara.desktop.converter;

public enum NoUnit {
    NONE
}

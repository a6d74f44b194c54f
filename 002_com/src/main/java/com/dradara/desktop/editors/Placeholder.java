/*
 * Empty final class with no members or behavior.
 */
package com.dradara.desktop.editors;

public final class Placeholder {}

/*
 * Single-method contract for objects whose state can be restored.
 */
package com.dradara.desktop.app;

public interface Restorable {
    void restore();
}

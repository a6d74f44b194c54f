/*
 * Single-method contract for objects that run when execute is called.
 */
package com.dradara.desktop.app;

public interface Executable {
    void execute();
}

/*
 * Single-method contract for objects that can be dismissed.
 */
package com.dradara.desktop.app;

public interface Dismissable {
    void dismiss();
}

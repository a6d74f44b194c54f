/*
 * Saveable that also offers forceSave alongside the normal save.
 */
package com.dradara.desktop.app;

public interface ForceSaveable extends Saveable {
    void forceSave();
}

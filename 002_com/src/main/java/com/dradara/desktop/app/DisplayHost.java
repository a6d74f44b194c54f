/*
 * Contract for objects that expose a DisplayPage through getDisplayGroup.
 */
package com.dradara.desktop.app;

import com.dradara.desktop.editors.DisplayPage;

public interface DisplayHost {
    DisplayPage getDisplayGroup();
}

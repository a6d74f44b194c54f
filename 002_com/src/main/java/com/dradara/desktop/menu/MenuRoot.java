/*
 * Supplies the "Menu" root key that each menu class extends with its own segment.
 */
package com.dradara.desktop.menu;

import com.dradara.desktop.menu.model.MenuFactory;

public class MenuRoot extends MenuFactory {
    
    // Menu level keys
    protected static final String rootKey = "Menu";
    
}

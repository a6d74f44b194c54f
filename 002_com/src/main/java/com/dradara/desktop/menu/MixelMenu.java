/*
 * Holds the keys under "Menu.Mixel" for delete, skin, save-to-skin and apply-skin, with one action
 * entry for delete; the three private string fields start as null.
 */
package com.dradara.desktop.menu;

import com.dradara.desktop.menu.model.ActionEntry;

public final class MixelMenu extends MenuRoot {
    
    protected static final String mixelKey = rootKey + ".Mixel";
    public static final String deleteKey = mixelKey + ".delete";
    /**
     * Built with the constructor directly, so this entry has no icon.
     */
    public static final ActionEntry deleteEntry = new ActionEntry(deleteKey, "Action.Mixel.Unit.Delete");
    
    public static final String skinKey = mixelKey + ".skin";
    private static String pendingSkin = null;

    public static final String saveToSkinKey = mixelKey + ".saveToSkin";
    private static String pendingSave = null;

    public static final String applySkinKey = mixelKey + ".applySkin";
    private static String pendingApply = null;
}

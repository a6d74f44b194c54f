/*
 * Declares the View menu keys under "Menu.View" and one group entry; no action entries are built
 * here, only key strings.
 */
package com.dradara.desktop.menu;

import com.dradara.desktop.menu.model.GroupEntry;

public final class ViewMenu extends MenuRoot {
    
    protected static final String viewKey = rootKey + ".View";
    
    public static final GroupEntry viewGroup = groupEntry(viewKey);
    
    public static final String viewProjectKey = viewKey + ".Project";
    /**
     * Each alias in this file holds the same string as the key above it; for example, both
     * viewProjectKey and viewProjectAlias are "Menu.View.Project".
     */
    public static final String viewProjectAlias = viewKey + ".Project";

    public static final String layersKey = viewKey + ".Layers";
    public static final String layersAlias = viewKey + ".Layers";

    public static final String tasksKey = viewKey + ".Tasks";
    public static final String tasksAlias = viewKey + ".Tasks";

    public static final String indicatorsKey = viewKey + ".Indicators";
    public static final String indicatorsAlias = viewKey + ".Indicators";

    public static final String devicesKey = viewKey + ".Devices";
    public static final String devicesAlias = viewKey + ".Devices";

    public static final String timeKey = viewKey + ".Time";
    public static final String timeAlias = viewKey + ".Time";
}

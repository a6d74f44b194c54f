/*
 * Declares the Help menu keys, each adding one segment to "Menu.Help". Two action entries are
 * built at class initialization with an action key and an icon, while reset panels has only key
 * strings.
 */
package com.dradara.desktop.menu;

import com.dradara.desktop.icon.Icon;
import com.dradara.desktop.menu.model.ActionEntry;
import com.dradara.desktop.menu.model.GroupEntry;

public final class HelpMenu extends MenuRoot {
    
    protected static final String helpKey = rootKey + ".Help";
    
    public static final GroupEntry helpGroup = groupEntry(helpKey);
    
    public static final String checkUpdatesKey = helpKey + ".CheckUpdates";
    public static final ActionEntry checkUpdatesEntry = actionEntry(checkUpdatesKey, "Action.Help.CheckUpdates", Icon.DOWNLOAD);

    public static final String welcomeKey = helpKey + ".Welcome";
    public static final ActionEntry welcomeEntry = actionEntry(welcomeKey, "Action.Help.Welcome", Icon.INFO);

    public static final String resetPanelsKey = helpKey + ".ResetPanels";
    /**
     * Holds the same string as resetPanelsKey.
     */
    public static final String resetPanelsAlias = helpKey + ".ResetPanels";
}

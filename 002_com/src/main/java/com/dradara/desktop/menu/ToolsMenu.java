/*
 * Declares the Tools menu keys and entries, built at class initialization from "Menu.Tools". The
 * source entries sit one level deeper, under "Menu.Tools.Source", and the rest sit directly under
 * the Tools key. Several entries share the same icon, so the icon does not identify an entry.
 */
package com.dradara.desktop.menu;

import com.dradara.desktop.icon.Icon;
import com.dradara.desktop.menu.model.ActionEntry;
import com.dradara.desktop.menu.model.GroupEntry;

public final class ToolsMenu extends MenuRoot {
    
    protected static final String toolsKey = rootKey + ".Tools";
    
    public static final GroupEntry toolsGroup = groupEntry(toolsKey);
    
    /**
     * Only a prefix: no group entry is created for it here, so the source entries carry the deeper
     * key without a matching group object.
     */
    public static final String sourceKey = toolsKey + ".Source";
    public static final String templateApplyKey = sourceKey + ".TemplateApply";
    public static final ActionEntry templateApplyEntry = actionEntry(templateApplyKey, "Action.Source.TemplateApply", Icon.LAYERS);

    // source > attachDevice
    public static final String attachDeviceKey = sourceKey + ".AttachDevice";
    public static final ActionEntry attachDeviceEntry = actionEntry(attachDeviceKey, "Action.Source.AttachDevice", Icon.SETTINGS);

    public static final String settingsOpenKey = toolsKey + ".SettingsOpen";
    public static final ActionEntry settingsOpenEntry = actionEntry(settingsOpenKey, "Action.Tools.SettingsOpen", Icon.SETTINGS);

    public static final String pluginsOpenKey = toolsKey + ".PluginsOpen";
    /**
     * The key and the action key are separate strings: pluginsOpenKey is "Menu.Tools.PluginsOpen",
     * while the action key is "Action.Tools.PluginsOpen".
     */
    public static final ActionEntry pluginsOpenEntry = actionEntry(pluginsOpenKey, "Action.Tools.PluginsOpen", Icon.LAYERS);

    public static final String renderLogOpenKey = toolsKey + ".RenderLogOpen";
    public static final ActionEntry renderLogOpenEntry = actionEntry(renderLogOpenKey, "Action.Tools.RenderLogOpen", Icon.LAYERS);

    public static final String timelineListOpenKey = toolsKey + ".TimelineListOpen";
    public static final ActionEntry timelineListOpenEntry = actionEntry(timelineListOpenKey, "Action.Tools.TimelineListOpen", Icon.LAYERS);

}

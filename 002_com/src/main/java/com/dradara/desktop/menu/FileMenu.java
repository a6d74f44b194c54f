/*
 * Declares the File menu tree as static key strings and the entries built from them. Each key adds
 * one dotted segment to its parent key, so the nesting is held in the string itself: fileKey is
 * "Menu.File", projectKey is "Menu.File.Project" and exportVideoVideoKey is
 * "Menu.File.Export.Video.Video". Every entry is created once, at class initialization, through
 * the inherited factory methods. Each action entry pairs a key with an action key string and an
 * icon, while a group entry carries only its key.
 */
package com.dradara.desktop.menu;

import com.dradara.desktop.icon.Icon;
import com.dradara.desktop.menu.model.ActionEntry;
import com.dradara.desktop.menu.model.GroupEntry;

public final class FileMenu extends MenuRoot {
    
    // Menu level keys
    protected static final String fileKey = rootKey + ".File";
    
    /**
     * Group entry for the top-level File menu itself; it has no action key and no icon.
     */
    public static final GroupEntry fileGroup = groupEntry(fileKey);
    
    public static final String projectKey = fileKey + ".Project";
    
    public static final String projectCreateKey = projectKey + ".Create";
    public static final ActionEntry createProjectEntry = actionEntry(projectCreateKey, "Action.Project.Create", Icon.FILE_PLUS);

    public static final String projectOpenKey = projectKey + ".Open";
    public static final ActionEntry openProjectEntry = actionEntry(projectOpenKey, "Action.Project.Open", Icon.FOLDER_OPEN);

    public static final String recentOpenKey = projectKey + ".RecentOpen";
    /**
     * Group with no actions of its own, sitting under the project key beside the create, open and
     * close entries.
     */
    public static final GroupEntry recentOpenGroup = groupEntry(recentOpenKey);

    public static final String projectCloseKey = projectKey + ".Close";
    public static final ActionEntry closeProjectEntry = actionEntry(projectCloseKey, "Action.Project.Close", Icon.WINDOW_CLOSE);

    public static final String saveKey = fileKey + ".Save";
    public static final ActionEntry saveEntry = actionEntry(saveKey, "Action.File.Save", Icon.SAVE);

    public static final String saveAsKey = fileKey + ".SaveAs";
    public static final ActionEntry saveAsEntry = actionEntry(saveAsKey, "Action.File.SaveAs", Icon.SAVE);

    /**
     * Prefix for the export submenu: the video group and the image and template entries all extend
     * it.
     */
    public static final String exportKey = fileKey + ".Export";

    public static final GroupEntry exportGroup = groupEntry(exportKey);

    public static final String exportVideoKey = exportKey + ".Video";
    public static final GroupEntry exportVideoGroup = groupEntry(exportVideoKey);

    /**
     * Appending ".Video" to exportVideoKey gives this action a key distinct from its group's key,
     * so the Video action sits inside the Video group.
     */
    public static final String exportVideoVideoKey = exportVideoKey + ".Video";
    public static final ActionEntry exportVideoEntry = actionEntry(exportVideoVideoKey, "Action.File.Export.Video.Video", Icon.FILE_VIDEO);

    public static final String exportLayerKey = exportVideoKey + ".Layer";
    public static final ActionEntry exportLayerEntry = actionEntry(exportLayerKey, "Action.File.Export.Video.Layer", Icon.LAYERS);

    public static final String exportImageKey = exportKey + ".Image";
    public static final ActionEntry exportImageEntry = actionEntry(exportImageKey, "Action.File.Export.Image", Icon.FILE_IMAGE);

    public static final String exportTemplateKey = exportKey + ".Template";
    public static final ActionEntry exportTemplateEntry = actionEntry(exportTemplateKey, "Action.File.Export.Template", Icon.FILE);

    public static final String projectSettingsKey = projectKey + ".Settings";
    /**
     * The menu key places this entry under Project, while its action key is a separate string; the
     * two do not need to share a prefix.
     */
    public static final ActionEntry projectSettingsEntry = actionEntry(projectSettingsKey, "Action.Tools.ProjectSettingsOpen", Icon.SETTINGS);

    public static final String quitKey = fileKey + ".Quit";
    public static final ActionEntry quitEntry = actionEntry(quitKey, "Action.Quit", Icon.X);

}

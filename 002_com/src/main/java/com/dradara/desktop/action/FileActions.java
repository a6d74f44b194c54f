/*
 * Registers the File menu commands, each acting on the page currently selected in the main window.
 * Every handler reads the selected page when it fires, not when it is registered, and uses an
 * instanceof pattern to call save, forceSave, dismiss, restore, execute or exportTemplate. When
 * the page lacks the needed interface, the handler does nothing. Keys are built by joining
 * prefixes, so SAVE_KEY is "Action.File.Save" and EXPORT_VIDEO_LAYER_KEY is
 * "Action.File.Export.Video.Layer".
 */
package com.dradara.desktop.action;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.app.Dismissable;
import com.dradara.desktop.app.Executable;
import com.dradara.desktop.app.ForceSaveable;
import com.dradara.desktop.app.Lifecycle;
import com.dradara.desktop.app.Restorable;
import com.dradara.desktop.app.Saveable;

import lombok.Getter;

@Getter
public final class FileActions extends ActionRegistry {
    protected static final String FILE_PREFIX = ACTION_PREFIX + ".File";
    public static final String SAVE_KEY = FILE_PREFIX + ".Save";
    public static final String SAVE_AS_KEY = FILE_PREFIX + ".SaveAs";
    protected static final String EXPORT_PREFIX = FILE_PREFIX + ".Export";
    protected static final String EXPORT_VIDEO_PREFIX = EXPORT_PREFIX + ".Video";
    public static final String EXPORT_VIDEO_VIDEO_KEY = EXPORT_VIDEO_PREFIX + ".Video";
    public static final String EXPORT_VIDEO_LAYER_KEY = EXPORT_VIDEO_PREFIX + ".Layer";
    public static final String EXPORT_IMAGE_KEY = EXPORT_PREFIX + ".Image";
    public static final String EXPORT_TEMPLATE_KEY = EXPORT_PREFIX + ".Template";

    /**
     * This initializer runs after the ActionRegistry constructor has created the actions map and
     * stored the window, so registering here is valid. Pressing Ctrl+S or Cmd+S reaches this
     * handler.
     */
    private final KeyedAction actionSave = registerWithShortcut(SAVE_KEY, x -> {
        var page = getDradara().getPageSeedSelected();
        if (page instanceof Saveable saveable) {
            saveable.save();
        }
    }, "shortcut+s");

    /**
     * Has no shortcut. A page that implements Saveable but not ForceSaveable ignores this command.
     */
    private final KeyedAction actionSaveAs = register(SAVE_AS_KEY, x -> {
        var page = getDradara().getPageSeedSelected();
        if (page instanceof ForceSaveable saveable) {
            saveable.forceSave();
        }
    });

    private final KeyedAction actionExportVideoVideo =
            register(EXPORT_VIDEO_VIDEO_KEY, x -> {
                var page = getDradara().getPageSeedSelected();
                // A selected page that is not Dismissable turns this into a silent no-op, with no
                // message to the user.
                if (page instanceof Dismissable refreshable) {
                    refreshable.dismiss();
                }
            });

    private final KeyedAction actionExportVideoLayer =
            register(EXPORT_VIDEO_LAYER_KEY, x -> {
                var page = getDradara().getPageSeedSelected();
                if (page instanceof Restorable refreshable) {
                    refreshable.restore();
                }
            });

    private final KeyedAction actionExportImage =
            register(EXPORT_IMAGE_KEY, x -> {
                var page = getDradara().getPageSeedSelected();
                // The interface checked here is separate from the one in the other export
                // handlers, so each export key can apply to a different set of pages.
                if (page instanceof Executable refreshable) {
                    refreshable.execute();
                }
            });

    private final KeyedAction actionExportTemplate =
            register(EXPORT_TEMPLATE_KEY, x -> {
                var page = getDradara().getPageSeedSelected();
                if (page instanceof Lifecycle refreshable) {
                    refreshable.exportTemplate();
                }
            });

    public FileActions(MainWindow dradara) {
        super(dradara);
    }
}

package com.dradara.desktop.renderlog;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.dialogs.DialogStyler;
import com.dradara.desktop.app.Page;
import com.dradara.desktop.files.DesktopFileOpener;
import com.dradara.layer.Layer;
import com.dradara.project.Project;
import com.dradara.preview.PreviewRequest;

import java.io.File;
import java.util.function.LongConsumer;

import javafx.scene.control.Tab;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

/**
 * Actions available on a selected render log row.
 *
 * <ul>
 *   <li><b>openFolder</b> — reveal the file in the file manager.</li>
 *   <li><b>openFile</b> — open the file externally.</li>
 *   <li><b>copyPath</b> — copy the path to the system clipboard.</li>
 *   <li><b>delete</b> — remove the DB row only (with confirm).</li>
 *   <li><b>deleteWithFile</b> — remove the file on disk and the row (with confirm).</li>
 *   <li><b>repeat</b> — open the source and re-export the matching layer
 *       with the recorded entry.</li>
 * </ul>
 * Each method takes the selected {@link PreviewRequest} and is wired to a
 * menu item in {@link RenderLogRowMenu}.
 *
 * <p>Localization keys (under prefix {@code RenderLogActions.}):
 * <ul>
 *   <li>{@code RenderLogActions.confirmDelete.title} — confirm dialog title.</li>
 *   <li>{@code RenderLogActions.confirmDelete.body} — body for plain delete.</li>
 *   <li>{@code RenderLogActions.confirmDeleteWithFile.body} — body for delete + file.</li>
 *   <li>{@code RenderLogActions.fileDeleteError} — error shown when the file cannot be deleted.</li>
 * </ul>
 */
public final class RenderLogActions {

    public static final String LOCALE_PREFIX = "RenderLogActions";

    public static final String CONFIRM_DELETE_TITLE_KEY =
            LOCALE_PREFIX + ".confirmDelete.title";
    public static final String CONFIRM_DELETE_BODY_KEY =
            LOCALE_PREFIX + ".confirmDelete.body";
    public static final String CONFIRM_DELETE_WITH_FILE_BODY_KEY =
            LOCALE_PREFIX + ".confirmDeleteWithFile.body";
    public static final String FILE_DELETE_ERROR_KEY =
            LOCALE_PREFIX + ".fileDeleteError";

    private String confirmDeleteTitle;
    private String confirmDeleteBody;
    private String confirmDeleteWithFileBody;
    private String fileDeleteError;

    private final Project context;
    private final java.util.function.LongConsumer onDeleted;

    /**
     * @param context     current project — used to reach the render log DB.
     * @param onDeleted   callback invoked with the entry id after a row is
     *                    removed from the render log DB (both with and
     *                    without file deletion).
     */
    public RenderLogActions(Project context, java.util.function.LongConsumer onDeleted) {
        this.context = context;
        this.onDeleted = onDeleted;
    }

    public void openFolder(PreviewRequest req) {
        // A missing request or path is ignored silently, since the menu can still fire after the
        // selection has changed.
        if (req == null || req.getPath() == null) return;
        DesktopFileOpener.revealInFileManager(new File(req.getPath()).toPath());
    }

    public void openFile(PreviewRequest req) {
        if (req == null || req.getPath() == null) return;
        DesktopFileOpener.openFile(new File(req.getPath()).toPath());
    }

    public void copyPath(PreviewRequest req) {
        if (req == null || req.getPath() == null) return;
        ClipboardContent cc = new ClipboardContent();
        cc.putString(req.getPath());
        Clipboard.getSystemClipboard().setContent(cc);
    }

    /**
     * Repeat needs a layer uid but not a path, so it stays available for rows whose output file is
     * gone.
     */
    public void repeat(PreviewRequest req) {
        if (req == null || req.getLayerUid() == null) return;
        // Open the source in the seed's TabPane.
        PageTabs pageTabs = MainWindow.getInstance().getTabPaneManager().getTabPaneSeed();
        // The source is opened first so that its editor tab exists before the lookup below
        // searches the tabs.
        pageTabs.openSource(req.getSourceId());

        // Find the SourceEditorPage instance for this source.
        SourceEditorPage editor = findPageBySource(pageTabs, req.getSourceId());
        // No editor tab for the source means there is nothing to export into, so the action ends
        // without an error.
        if (editor == null) return;

        Layer layer = findChildByUid(editor, req.getLayerUid());
        if (layer == null) return;

        // Re-export the layer using the recorded entry.
        editor.exportLayerWithOptions(layer, req);
    }

    /**
     * Only workspace tabs that hold a source editor are matched; the first editor whose source id
     * equals the recorded one wins.
     */
    private static SourceEditorPage findPageBySource(PageTabs pageTabs, long sourceId) {
        for (Tab tab : pageTabs.getPane().getTabs()) {
            if (!(tab instanceof PageTabs.WorkspaceTab)) continue;
            Page page = ((PageTabs.WorkspaceTab) tab).getPage();
            if (!(page instanceof SourceEditorPage)) continue;
            SourceEditorPage editor = (SourceEditorPage) page;
            if (editor.getSource().getId() == sourceId) return editor;
        }
        return null;
    }

    /**
     * The uid is compared with equals against each direct child only; nested layers are not
     * searched.
     */
    private static Layer findChildByUid(SourceEditorPage editor, String uid) {
        for (Layer child : editor.getMixel().getChilds()) {
            if (uid.equals(child.getUid())) return child;
        }
        return null;
    }

    public void delete(PreviewRequest req) {
        if (req == null) return;
        if (!DialogStyler.confirm(localize(CONFIRM_DELETE_TITLE_KEY),
                localize(CONFIRM_DELETE_BODY_KEY))) {
            return;
        }
        // The row is removed before the callback runs, so listeners see the entry already gone
        // from the database.
        context.getRenderLogDb().delete(req.getId());
        onDeleted.accept(req.getId());
    }

    public void deleteWithFile(PreviewRequest req) {
        if (req == null) return;
        if (!DialogStyler.confirm(localize(CONFIRM_DELETE_TITLE_KEY),
                localize(CONFIRM_DELETE_WITH_FILE_BODY_KEY))) {
            return;
        }
        // A missing path or a path that is not a regular file skips the disk step; the row is
        // still deleted.
        File target = req.getPath() != null ? new File(req.getPath()) : null;
        if (target != null && target.isFile()) {
            // If the file cannot be deleted, show an error and keep the row.
            if (!target.delete()) {
                // The error reuses the confirm title and appends the absolute path straight after
                // the localized message, with no separator added.
                DialogStyler.showError(localize(CONFIRM_DELETE_TITLE_KEY),
                        localize(FILE_DELETE_ERROR_KEY) + target.getAbsolutePath());
                // Returning here keeps the database row and skips the callback, so the log still
                // points at the undeleted file.
                return;
            }
        }
        context.getRenderLogDb().delete(req.getId());
        onDeleted.accept(req.getId());
    }

    private static String localize(String key) {
        return MainWindow.getInstance().getLocalized().getString(key);
    }
}

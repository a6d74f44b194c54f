package com.dradara.desktop.renderlog;

import com.dradara.desktop.core.MainWindow;
import com.dradara.preview.PreviewRequest;

import java.io.File;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

/**
 * Context menu for a render log row. Each {@link MenuItem} is bound to a
 * {@link RenderLogActions} method that operates on the currently
 * selected {@link PreviewRequest}.
 *
 * <p>The {@link #getMenu()} result is a standard JavaFX
 * {@link ContextMenu}.
 *
 * <p>Localization keys (prefix {@code RenderLogRowMenu.}):
 * <ul>
 *   <li>{@code openFolder}, {@code openFile}, {@code copyPath},
 *       {@code repeat}, {@code delete}, {@code deleteWithFile}.</li>
 * </ul>
 */
public final class RenderLogRowMenu {

    public static final String MENU_PREFIX = "RenderLogRowMenu";

    public static final String OPEN_FOLDER_KEY = MENU_PREFIX + ".openFolder";
    private String openFolderText;
    public static final String OPEN_FILE_KEY = MENU_PREFIX + ".openFile";
    private String openFileText;
    public static final String COPY_PATH_KEY = MENU_PREFIX + ".copyPath";
    private String copyPathText;
    public static final String REPEAT_KEY = MENU_PREFIX + ".repeat";
    private String repeatText;
    public static final String DELETE_KEY = MENU_PREFIX + ".delete";
    private String deleteText;
    public static final String DELETE_WITH_FILE_KEY = MENU_PREFIX + ".deleteWithFile";
    private String deleteWithFileText;

    private final ContextMenu menu = new ContextMenu();
    private final Supplier<PreviewRequest> selectedSupplier;

    private final MenuItem openFolderItem;
    private final MenuItem openFileItem;
    private final MenuItem copyPathItem;
    private final MenuItem repeatItem;
    private final MenuItem deleteItem;
    private final MenuItem deleteWithFileItem;

    /**
     * @param actions          handler implementation.
     * @param selectedSupplier returns the {@link PreviewRequest} of the
     *                         currently selected row, or {@code null}
     *                         when no row is selected.
     */
    public RenderLogRowMenu(RenderLogActions actions,
                             Supplier<PreviewRequest> selectedSupplier) {
        this.selectedSupplier = selectedSupplier;

        // Each item reads the selection again when clicked, not when built, so one menu instance
        // serves every row.
        openFolderItem = createItem(OPEN_FOLDER_KEY, actions::openFolder);
        openFileItem = createItem(OPEN_FILE_KEY, actions::openFile);
        copyPathItem = createItem(COPY_PATH_KEY, actions::copyPath);
        repeatItem = createItem(REPEAT_KEY, actions::repeat);
        deleteItem = createItem(DELETE_KEY, actions::delete);
        deleteWithFileItem = createItem(DELETE_WITH_FILE_KEY, actions::deleteWithFile);

        // The separator keeps the two destructive delete items apart from the read-only actions
        // above it.
        menu.getItems().addAll(
                openFolderItem,
                openFileItem,
                copyPathItem,
                repeatItem,
                new SeparatorMenuItem(),
                deleteItem,
                deleteWithFileItem
        );

        // Enable / disable each item based on the current selection
        // every time the menu is shown.
        menu.setOnShowing(e -> refreshEnabled());
    }

    public ContextMenu getMenu() {
        return menu;
    }

    /**
     * Runs on every showing, so file existence is checked against the disk each time the menu
     * opens, not once.
     */
    private void refreshEnabled() {
        PreviewRequest req = selectedSupplier.get();
        boolean hasFilePath = req != null && req.getPath() != null;
        boolean hasExistingFile = hasFilePath
                && new File(req.getPath()).isFile();
        // "Open file" only for SUCCESS rows whose file is on disk.
        boolean hasExistingSuccessFile = hasExistingFile
                && req.getStatus() == PreviewRequest.RenderStatus.SUCCESS;
        // Repeat is enabled by the layer uid alone, matching the guard in the repeat action.
        boolean hasSourceForRepeat = req != null && req.getLayerUid() != null;

        openFolderItem.setDisable(!hasFilePath);
        // Open file needs both a file on disk and SUCCESS status; open folder and copy path only
        // need a non-null path.
        openFileItem.setDisable(!hasExistingSuccessFile);
        copyPathItem.setDisable(!hasFilePath);
        repeatItem.setDisable(!hasSourceForRepeat);
        // Plain delete needs only a selected row, so rows with no path or a missing file can still
        // be removed.
        deleteItem.setDisable(req == null);
        // Deleting the file is only offered when a file exists on disk.
        deleteWithFileItem.setDisable(!hasExistingFile);
    }

    private MenuItem createItem(String key, Consumer<PreviewRequest> action) {
        MenuItem item = new MenuItem(localize(key));
        item.setOnAction(e -> {
            PreviewRequest req = selectedSupplier.get();
            // A null selection at click time makes the item do nothing rather than pass null to
            // the action.
            if (req != null) action.accept(req);
        });
        return item;
    }

    private static String localize(String key) {
        return MainWindow.getInstance().getLocalized().getString(key);
    }
}

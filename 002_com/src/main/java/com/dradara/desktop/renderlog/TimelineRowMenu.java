/*
 * Builds the context menu for a timeline row with open, rename, duplicate and delete entries, each
 * wired to the matching TimelineActions method. Every entry asks a supplier for the selected
 * timeline at click time rather than capturing it when the menu is built. Each time the menu is
 * about to show, all entries are disabled if the supplier returns null. The click handler checks
 * for null again, so an action never receives a null item.
 */
package com.dradara.desktop.renderlog;

import com.dradara.desktop.core.MainWindow;
import com.dradara.engine.project.timeline.TimelineItem;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

/**
 * Context menu for a timeline row: open, rename, duplicate and delete.
 */
public final class TimelineRowMenu {

    public static final String MENU_KEY = "TimelineRowMenu";

    public static final String OPEN_KEY = "TimelineRowMenu.open";
    private String openLabel;

    public static final String RENAME_KEY = "TimelineRowMenu.rename";
    private String renameLabel;

    public static final String DUPLICATE_KEY = "TimelineRowMenu.duplicate";
    private String duplicateLabel;

    public static final String DELETE_KEY = "TimelineRowMenu.delete";
    private String deleteLabel;

    private final ContextMenu menu;
    private final MenuItem openItem;
    private final MenuItem renameItem;
    private final MenuItem duplicateItem;
    private final MenuItem deleteItem;
    /**
     * Queried twice: once when the menu shows, to set the disabled state, and again on each click,
     * to pick the item to act on.
     */
    private final Supplier<TimelineItem> selectedSupplier;

    public TimelineRowMenu(TimelineActions actions,
                           Supplier<TimelineItem> selectedSupplier) {
        this.menu = new ContextMenu();
        this.selectedSupplier = selectedSupplier;
        // Labels are looked up once, here, through the main window's localized resources.
        this.openItem      = createItem(OPEN_KEY, actions::openTimeline);
        this.renameItem    = createItem(RENAME_KEY, actions::renameTimeline);
        this.duplicateItem = createItem(DUPLICATE_KEY, actions::duplicateTimeline);
        this.deleteItem    = createItem(DELETE_KEY, actions::deleteTimeline);
        // The separator keeps delete apart from the other three entries.
        menu.getItems().addAll(openItem, renameItem, duplicateItem, new SeparatorMenuItem(), deleteItem);
        // Recomputed on every showing, so the disabled state follows the selection as it is when
        // the menu opens.
        menu.setOnShowing(event -> updateItemsDisabled());
    }

    public final ContextMenu getMenu() { return menu; }

    private void updateItemsDisabled() {
        boolean hasSelection = selectedSupplier.get() != null;
        openItem.setDisable(!hasSelection);
        renameItem.setDisable(!hasSelection);
        duplicateItem.setDisable(!hasSelection);
        deleteItem.setDisable(!hasSelection);
    }

    private MenuItem createItem(String labelKey, java.util.function.Consumer<TimelineItem> handler) {
        MenuItem item = new MenuItem(localize(labelKey));
        item.setOnAction(event -> {
            TimelineItem sel = selectedSupplier.get();
            // The selection can become null after the menu opened with it enabled; this check
            // skips the handler in that case.
            if (sel != null) handler.accept(sel);
        });
        return item;
    }

    private static String localize(String key) {
        return MainWindow.getInstance().getLocalized().getString(key);
    }
}

/*
 * Finds items by id in a JavaFX context menu, including items nested in submenus, and changes
 * their disabled state or their action handler. Every public method goes through the recursive
 * findItem, so each id resolves to the first match of a depth-first walk. An id with no match is
 * skipped without error.
 */
package com.dradara.desktop.menu;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

public final class MenuUtils {
    /**
     * Checks each item in order and descends into a Menu right after testing the Menu's own id, so
     * a parent that matches wins over its children. It returns null when nothing matches. The id
     * must not be null, because equals is called on it.
     */
    private static MenuItem findItem(ObservableList<MenuItem> items, String id) {
        for (MenuItem item : items) {
            if (id.equals(item.getId())) return item;
            // check children
            if (item instanceof Menu) {
                var item2 = findItem(((Menu)item).getItems(), id);
                if (item2 != null) return item2;
            }
        }
        return null;
    }
    
    private static MenuItem findItem(ContextMenu menu, String id) {
        var items = menu.getItems();
        return findItem(items, id);
    }
    
    /**
     * Each id is looked up on its own, so an empty ids array does nothing and a missing id does
     * not stop the others.
     */
    public static void disableItems(ContextMenu menu, String... ids) {
        for (var id : ids) {
            // find
            MenuItem item = null;
            if ((item = findItem(menu, id)) != null) {
                // apply
                item.setDisable(true);
            }
        }
    }
    
    /**
     * Enables menu items matching the given ids.
     * @param menu The context menu to search in.
     * @param ids The ids of the items to enable.
     */
    public static void enableItems(ContextMenu menu, String... ids) {
        for (var id : ids) {
            // find
            MenuItem item = null;
            if ((item = findItem(menu, id)) != null) {
                // apply
                item.setDisable(false);
            }
        }
    }
    
    private static void setItemsDisabled(ContextMenu menu, boolean disabled, String... ids) {
        if (disabled) disableItems(menu, ids);
        else enableItems(menu, ids);
    }
    
    public static void setItemsEnabled(ContextMenu menu, boolean enabled, String... ids) {
        if (enabled) enableItems(menu, ids);
        else disableItems(menu, ids);
    }
    
    /**
     * If the id is not found, nothing changes and no error is raised.
     */
    public static void setItemAction(ContextMenu menu, String id, EventHandler<ActionEvent> handler) {
        // find
        var item = findItem(menu, id);
        // null check
        if (item == null) return;
        // assign handler
        item.setOnAction(handler);
    }
}

/*
 * Adds menu building, child pages and throttled refreshing to BasePage. Menu entries become JavaFX
 * items. Their text is bound to localized strings, and their handlers fire either the entry's own
 * action or a named action from the main window's registry. Child pages added through addChildren
 * are refreshed before this page and disposed after it. scheduleRepeating polls on a background
 * thread until the page is disposed or the app shuts down.
 */
package com.dradara.desktop.app;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

import org.cydebex.text.TextUtils;
import org.controlsfx.control.action.Action;

import com.dradara.common.Titled;
import com.dradara.desktop.DradaraApp;
import com.dradara.desktop.icon.IconFactory;
import com.dradara.desktop.menu.model.ActionEntry;
import com.dradara.desktop.menu.model.GroupEntry;
import com.dradara.desktop.menu.model.MenuEntry;

public abstract class MenuPage<T extends Node> extends BasePage implements PaneHost<T> {
    /**
     * addChildren keeps this list free of duplicates by identity. For example, addChildren(a, b,
     * a) stores a then b, because the second a matches the first by ==.
     */
    private final ArrayList<Titled> children = new ArrayList<>();

    protected final ArrayList<Titled> getChildren() {
        return children;
    }

    protected final void addChildren(Titled... children) {
        for (Titled child : children) {
            boolean exists = false;
            for (Titled existing : this.children) {
                if (existing == child) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                this.children.add(child);
            }
        }
    }

    private static void runAction(ActionEntry entry, ActionEvent event) {
        getDradara().getActions().fire(entry.getActionKey(), event);
    }

    /**
     * The item id and the text key are the same entry key. The text is bound rather than set, so
     * it follows language changes through the translator. Icons are 16 px.
     */
    private void configureMenuItem(MenuEntry menuEntry, MenuItem menuItem) {
        menuItem.setId(menuEntry.getKey());
        menuItem.textProperty().bind(localizedProperty(menuEntry.getKey()));
        if (menuEntry.getIcon() != null) {
            menuItem.setGraphic(IconFactory.createIcon(menuEntry.getIcon(), 16));
        }
    }

    private MenuItem createMenuItem(ActionEntry entry) {
        MenuItem menuItem = new MenuItem();
        configureMenuItem(entry, menuItem);

        // An entry's own action takes precedence over its action key; with neither, the item gets
        // no handler. The accelerator is still looked up by the key in either case.
        if (entry.getAction() != null) {
            menuItem.setOnAction(event -> entry.getAction().handle(event));
        } else if (!TextUtils.isEmpty(entry.getActionKey())) {
            menuItem.setOnAction(event -> getDradara().getActions().fire(entry.getActionKey(), event));
        }

        Action action;
        if ((action = getDradara().getActions().getAction(entry.getActionKey())) != null) {
            menuItem.setAccelerator(action.getAccelerator());
        }

        return menuItem;
    }

    private Menu createMenu(GroupEntry groupEntry) {
        Menu menu = new Menu();
        configureMenuItem(groupEntry, menu);
        return menu;
    }

    /**
     * Converts entries in order: an ActionEntry becomes an item, a GroupEntry becomes an empty
     * Menu, and a ready-made MenuItem is passed through as is. Anything else, including null, is
     * dropped.
     */
    public final List<MenuItem> buildMenuItems(Object... items) {
        List<MenuItem> menuItems = new ArrayList<>();
        for (Object obj : items) {
            if (obj instanceof ActionEntry) {
                menuItems.add(createMenuItem((ActionEntry) obj));
            } else if (obj instanceof GroupEntry) {
                menuItems.add(createMenu((GroupEntry) obj));
            } else if (obj instanceof MenuItem) {
                menuItems.add((MenuItem) obj);
            }
        }
        return menuItems;
    }

    /**
     * Fills a group's Menu with prebuilt items, such as the result of buildMenuItems.
     */
    public final Menu buildMenu(GroupEntry groupEntry, List<MenuItem> items) {
        Menu menu = createMenu(groupEntry);
        menu.getItems().addAll(items);
        return menu;
    }

    public final ContextMenu buildContextMenu(Object... items) {
        List<MenuItem> menuItems = buildMenuItems(items);

        ContextMenu contextMenu = new ContextMenu();
        contextMenu.getItems().addAll(menuItems);
        return contextMenu;
    }

    private static ContextMenu createContextMenu(List<MenuItem> menuItems) {
        ContextMenu contextMenu = new ContextMenu();
        contextMenu.getItems().addAll(menuItems);
        return contextMenu;
    }

    // Runs the action repeatedly until this page is disposed or the application shuts down.
    public final void scheduleRepeating(long delayMs, Runnable action) {
        // A delay of 0 or less becomes 1 ms. The action runs first and the thread then sleeps; the
        // stop check comes only after the sleep, and an interrupt just ends the sleep early. The
        // action runs on this new thread, not on the JavaFX application thread.
        final long intervalMs = Math.max(delayMs, 1);
        Thread thread = new Thread(() -> {
            while (true) {
                action.run();
                try {
                    Thread.sleep(intervalMs);
                } catch (InterruptedException ignored) {
                }
                if (this.isDisposed() || DradaraApp.isShuttingDown()) {
                    break;
                }
            }
        });
        thread.start();
    }


    public void onRefresh() {

    }

    /**
     * Starts at 0, so the first refresh always reaches onRefresh.
     */
    private long lastRefreshTime;

    protected long refreshIntervalMillis() {
        return 500;
    }

    // Refreshes child pages first, then this page at most once per refresh interval.
    public final boolean refresh() {
        // Children are refreshed even when this page itself is throttled. A failing child is
        // printed, and the remaining children still run.
        for (Titled page : children) {
            if (page instanceof MenuPage) {
                MenuPage<?> menuPage = (MenuPage<?>) page;
                try {
                    menuPage.refresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        long currentTime = System.currentTimeMillis();
        // Example with an interval of 500 and the last run at 1000: a call at 1400 returns false,
        // and a call at 1500 runs onRefresh and stores 1500.
        if (System.currentTimeMillis() < lastRefreshTime + refreshIntervalMillis()) {
            return false;
        }
        lastRefreshTime = currentTime;
        onRefresh();
        return true;
    }

    @Override
    public void dispose() {
        // This page's flag and translator are disposed first. Each child is then disposed, and
        // failures are printed so the later children still get disposed.
        super.dispose();
        for (Titled page : children) {
            try {
                page.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

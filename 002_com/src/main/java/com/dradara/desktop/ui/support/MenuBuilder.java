package com.dradara.desktop.ui.support;

import org.controlsfx.control.action.ActionUtils;
import com.dradara.desktop.i18n.Localizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

import org.controlsfx.control.action.Action;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuBuilder
{
    protected static final Logger logger = LoggerFactory.getLogger(MenuBuilder.class);

    /**
     * Creates a menu with the supplied label, passed through the resource bundle.
     * If the supplied label is not a valid menu resource bundle key, then the supplied text will be used as is.
     * The supplied items are added to the menu.
     */
    public static Menu createMenu(String label, Object... items)
    {
        Menu rv = new Menu();

        // Bind the text to the localized resource if the label is a key, otherwise use it as is.
        if (Localizer.isKey(label))
        {
            Localizer.getLocalizedResourceManager().bind(rv.textProperty(), label);
        }
        else
        {
            rv.setText(label);
        }

        // Add the supplied items to the menu.
        addMenuItems(rv, items);

        return rv;
    }

    /**
     * Adds menu items to the supplied menu. This method can accept any combination of JavaFX
     * menu items and ControlsFX actions; a null entry adds a separator.
     */
    private static Menu addMenuItems(Menu menu, Object... items)
    {
        // Make sure we don't start with a separator already
        boolean prevItemIsSep = menu.getItems().isEmpty() ? false : (menu.getItems().get(menu.getItems().size() - 1) instanceof SeparatorMenuItem);

        List<MenuItem> toAdd = new ArrayList<>();

        // Add items in order
        for (Object item : items)
        {
            // If this is null, the caller is asking for a separator
            if (item == null)
            {
                // Consecutive null entries collapse to one separator; a trailing null still leaves
                // a separator at the end.
                if (!prevItemIsSep) toAdd.add(new SeparatorMenuItem());
                prevItemIsSep = true;
            }
            // If this is a menu item, add it directly
            else if (item instanceof MenuItem)
            {
                toAdd.add((MenuItem) item);
                prevItemIsSep = false;
            }
            // If this is an Action, convert it to a menu item & add it
            else if (item instanceof Action)
            {
                toAdd.add(ActionUtils.createMenuItem((Action) item));
                prevItemIsSep = false;
            }
            else
            {
                // Entries of an unsupported type are skipped with a warning and do not change the
                // separator state.
                logger.warn("Could not add menu item {}", item);
            }
        }

        // Now add all of the items as a batch
        if (!toAdd.isEmpty())
        {
            // The items are added in one batch, so listeners on the menu see a single change.
            menu.getItems().addAll(toAdd);
        }

        return menu;
    }

    /**
     * Adds the given items to the end of the list, updating the separators appropriately.
     */
    private static List<MenuItem> addItemsToList(List<MenuItem> list, Object... items)
    {
        // A null list is replaced with a new one, and callers must use the returned list.
        if (list == null)
        {
            list = new ArrayList<>();
        }
        // Make sure we don't start with a separator already
        boolean prevItemIsSep = list.isEmpty() ? false : (list.get(list.size() - 1) instanceof SeparatorMenuItem);

        List<MenuItem> toAdd = new ArrayList<>();

        // Add items in order
        for (Object item : items)
        {
            // If this is null, the caller is asking for a separator
            if (item == null)
            {
                if (!prevItemIsSep) toAdd.add(new SeparatorMenuItem());
                prevItemIsSep = true;
            }
            // If this is a menu item, add it directly
            else if (item instanceof MenuItem)
            {
                toAdd.add((MenuItem) item);
                prevItemIsSep = false;
            }
            // If this is an Action, convert it to a menu item & add it
            else if (item instanceof Action)
            {
                toAdd.add(ActionUtils.createMenuItem((Action) item));
                prevItemIsSep = false;
            }
            else
            {
                logger.warn("Could not add menu item {}", item);
            }
        }

        // Now add all of the items as a batch
        if (!toAdd.isEmpty())
        {
            list.addAll(toAdd);
        }

        return list;
    }

    /**
     * Finds and returns an existing menu whose label matches the supplied path.
     * Uses a > separator in the path to use nested menus (e.g. "EditPart > Outline").
     * Missing menus are created if createIfNotFound is true, otherwise null is returned.
     * <p>
     * <b>Note:</b> A newly created top level menu is inserted before the Help menu if that is the last one.
     */
    private static Menu findOrCreateMenuPath(List<Menu> menus, String menuPath, boolean createIfNotFound)
    {
        Menu menu = null;
        String[] keys = menuPath.split(">");
        for (String key : keys)
        {
            key = key.trim(); // Might have spaces between key values
            // Lookup compares the localized text, but a new menu is created from the raw key, so
            // it stays bound to the bundle.
            String label = (Localizer.isKey(key)) ? Localizer.get(key) : key;

            if (menu == null)
            {
                if ((menu = findMenu(menus, label)) == null)
                {
                    // Without creation, the first missing segment stops the search and returns
                    // null.
                    if (createIfNotFound == false) return null;
                    else
                    {
                        menu = createNamedMenu(key);
                        final boolean lastIsHelp = isHelpMenuLast(menus);

                        if (lastIsHelp)
                            menus.add(menus.size() - 1, menu);
                        else
                            menus.add(menu);
                    }
                }
            }
            else
            {
                final List<MenuItem> items = menu.getItems();
                // Only submenus match by label; a plain item with the same text is ignored.
                if ((menu = (Menu) findMenu(items, label)) == null)
                {
                    if (createIfNotFound == false) return null;
                    else
                    {
                        menu = createNamedMenu(key);
                        items.add(menu);
                    }
                }
            }
        }
        return menu;
    }

    /// Returns the menu item that matches the supplied label if it is found in the supplied list.
    private static Menu findMenu(List<? extends MenuItem> items, String label)
    {
        for (MenuItem obj : items)
        {
            if (obj instanceof Menu && Objects.equals(label, ((Menu) obj).getText())) return ((Menu) obj);
        }
        return null;
    }

    /**
     * Returns true if the Help menu is at the end of the top level menu.
     */
    private static boolean isHelpMenuLast(List<Menu> menus)
    {
        if (menus.isEmpty()) return false;
        final String lastTitle = menus.get(menus.size() - 1).getText();
        // Help is recognised by its localized text, so a renamed or rebound Help menu would not be
        // recognised.
        if (Localizer.get("Menu.Help").equals(lastTitle)) return true;
        return false;
    }

    /**
     * Creates a new menu, optionally taking the resource bundle key value to check for a name mapping.
     */
    private static Menu createNamedMenu(String label)
    {
        Menu rv = new Menu();

        if (Localizer.isKey(label))
        {
            Localizer.getLocalizedResourceManager().bind(rv.textProperty(), label);
        }
        else
        {
            rv.setText(label);
        }

        return rv;
    }

    /**
     * Flattens each given menu item and its descendants into a flat list of MenuItems.
     *
     * @param items            the list of top-level menu items
     * @param expandButtonMaps if true, Menu containers and separators are left out
     * @return a flattened list of MenuItems
     */
    private static List<MenuItem> flattenItems(List<? extends MenuItem> items, boolean expandButtonMaps)
    {
        return collectItems(expandButtonMaps, items.toArray(new MenuItem[0]));
    }

    /**
     * Recursively collects the given items and their descendants.
     *
     * @param expandButtonMaps if true, Menu containers and separators are left out
     * @param items            variable list of MenuItems
     * @return list of collected MenuItems
     */
    private static List<MenuItem> collectItems(boolean expandButtonMaps, MenuItem... items)
    {
        List<MenuItem> rv = new ArrayList<>();
        for (MenuItem obj : items)
        {
            collectItem(obj, rv, expandButtonMaps);
        }
        return rv;
    }

    /**
     * Recursively collects a single MenuItem and its descendants.
     *
     * @param target           the MenuItem to process
     * @param results          the list to add MenuItems to
     * @param expandButtonMaps if true, Menu containers and separators are left out
     */
    private static void collectItem(MenuItem target, List<MenuItem> results, boolean expandButtonMaps)
    {
        if (target instanceof Menu)
        {
            // Optionally include the Menu itself as a node
            if (!expandButtonMaps) results.add(target);
            for (MenuItem item : ((Menu) target).getItems())
                collectItem(item, results, expandButtonMaps);
        }
        else
        {
            // Only add non-separator MenuItems
            if (!expandButtonMaps || !(target instanceof SeparatorMenuItem))
                results.add(target);
        }
    }

}

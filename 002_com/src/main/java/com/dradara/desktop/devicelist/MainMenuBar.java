/*
 * Builds the application's main JavaFX menu bar, with File, View, Tools and Help menus, and
 * exposes it through getPane. Menu contents come from the FileMenu, ViewMenu, ToolsMenu and
 * HelpMenu entry definitions, plus items built here: recent-project entries that open a project,
 * and check items that show or hide panels through the tab pane manager. Each menu's showing
 * handler refreshes its state just before the menu opens. File and Tools entries are enabled by
 * which interfaces the selected page implements, and View entries are ticked for panels that are
 * open. Items are looked up by id with a depth-first search through nested submenus.
 */
package com.dradara.desktop.devicelist;

import com.dradara.project.Project;
import com.dradara.project.UnsupportedProjectFormatException;
import com.dradara.desktop.dialogs.DialogStyler;
import com.dradara.desktop.core.commands.AppCommands;
import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.app.IdentifiedPage;
import com.dradara.desktop.app.Dismissable;
import com.dradara.desktop.app.Executable;
import com.dradara.desktop.app.ForceSaveable;
import com.dradara.desktop.app.Lifecycle;
import com.dradara.desktop.app.ProjectPage;
import com.dradara.desktop.app.Restorable;
import com.dradara.desktop.app.Saveable;
import com.dradara.desktop.harvest.panels.HarvestPanelManager;
import com.dradara.desktop.menu.FileMenu;
import com.dradara.desktop.menu.HelpMenu;
import com.dradara.desktop.menu.ToolsMenu;
import com.dradara.desktop.menu.ViewMenu;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainMenuBar extends ProjectPage<MenuBar> {

    private static final Logger logger = LoggerFactory.getLogger(MainMenuBar.class);

    /**
     * The single bar returned by getPane. The constructor fills it once, so later changes must go
     * through its menus.
     */
    private final MenuBar menuBar = new MenuBar();

    public MainMenuBar() {
        // The recent-projects submenu is built from AppSettings once, here. It lists the projects
        // recorded at construction time and is not rebuilt when that list changes.
        final Menu file = buildMenu(
                FileMenu.fileGroup,
                buildMenuItems(
                        FileMenu.createProjectEntry,
                        FileMenu.openProjectEntry,
                        buildMenu(
                                FileMenu.recentOpenGroup,
                                AppSettings.getRecentProjectList().stream()
                                        .filter(uri -> uri != null)
                                        .map(uri -> {
                                            URI path = uri;
                                            String label;
                                            if (path == null) {
                                                label = "No URI";
                                            } else {
                                                // String.split drops trailing empty strings, so the
                                                // label is at most the last two path segments. For
                                                // example, "/a/b/c" splits to ["", "a", "b", "c"]
                                                // and gives "b/c", shown as ".../b/c". A path of "/"
                                                // splits to an empty array and gives an empty label.
                                                String[] segments = path.getPath().split("/");
                                                if (segments.length == 0) {
                                                    label = "";
                                                } else if (segments.length == 1) {
                                                    label = segments[segments.length - 1];
                                                } else {
                                                    label = segments[segments.length - 2] + "/" + segments[segments.length - 1];
                                                }
                                            }
                                            MenuItem mi;
                                            mi = new MenuItem(".../" + label);
                                            mi.setOnAction(e -> {
                                                // checkUnsavedTabs gates the switch. When it returns
                                                // false, the current project stays open and nothing
                                                // is loaded.
                                                if (AppCommands.checkUnsavedTabs(getDradara())) {
                                                    try {
                                                        // The project is set on the application only after
                                                        // openProject returns, so a failed open leaves the
                                                        // current project in place.
                                                        Project project = Project.openProject(path);
                                                        getDradara().setProject(project);
                                                    } catch (UnsupportedProjectFormatException ex) {
                                                        // Format rejections get their own message naming the
                                                        // file. Any other exception is reported as the
                                                        // project not being found and is logged with its
                                                        // stack trace.
                                                        logger.warn("Refusing to open legacy project: {}", ex.getPath());
                                                        DialogStyler.showError("Project error",
                                                                "Project format \"" + ex.getPath().getFileName()
                                                                        + "\" is incompatible with this version. Create a new project and re-import data.");
                                                    } catch (Exception ex) {
                                                        DialogStyler.showError("Project error", "Cannot find project " + path);
                                                        logger.error("Error loading project", ex);
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            });
                                            return mi;
                                        })
                                        .collect(Collectors.toList())
                        ),
                        FileMenu.closeProjectEntry,
                        FileMenu.saveEntry,
                        FileMenu.saveAsEntry,
                        buildMenu(
                                FileMenu.exportGroup,
                                buildMenuItems(
                                        buildMenu(
                                                FileMenu.exportVideoGroup,
                                                buildMenuItems(
                                                        FileMenu.exportVideoEntry,
                                                        FileMenu.exportLayerEntry
                                                )
                                        ),
                                        FileMenu.exportImageEntry,
                                        FileMenu.exportTemplateEntry
                                )
                        ),
                        new SeparatorMenuItem(),
                        FileMenu.projectSettingsEntry,
                        new SeparatorMenuItem(),
                        FileMenu.quitEntry
                )
        );
        // Entry states are recomputed from the selected page each time the File menu opens, so
        // they need not track page changes. Save needs both a Saveable page and a pending change.
        // The Template export is enabled for any selected page, because instanceof is false only
        // for null.
        file.setOnShowing(h -> {
            final IdentifiedPage page = getDradara().getPageSeedSelected();
            setItemEnabled("Menu.File.Save", page instanceof Saveable && ((Saveable) page).needToSaveProperty().get());
            setItemEnabled("Menu.File.SaveAs", page instanceof ForceSaveable);
            setItemEnabled("Menu.File.Export.Video.Video", page instanceof Dismissable);
            setItemEnabled("Menu.File.Export.Video.Layer", page instanceof Restorable);
            setItemEnabled("Menu.File.Export.Image", page instanceof Executable);
            setItemEnabled("Menu.File.Export.Template", page instanceof IdentifiedPage);
        });
        final Menu view = buildMenu(
                ViewMenu.viewGroup,
                buildMenuItems(
                        createViewItem("Menu.View.Project", "ProjectBrowser"),
                        createViewItem("Menu.View.Layers", "MixelBrowser"),
                        createViewItem("Menu.View.Tasks", "TaskListPanel"),
                        createViewItem("Menu.View.Indicators", "IndicatorsPanel"),
                        createViewItem("Menu.View.Devices", "DeviceListHarvest"),
                        createViewItem("Menu.View.Time", "TimeHarvest")
                )
        );
        // Tick each panel entry whose panel is currently open
        view.setOnShowing(h -> {
            // The manager is fetched on every showing, so the ticks reflect the panel layout at
            // the moment the menu opens.
            HarvestPanelManager manager = getDradara().getTabPaneManager();
            for (MenuItem mi : view.getItems()) {
                if (mi instanceof CheckMenuItem) {
                    CheckMenuItem cmi = (CheckMenuItem) mi;
                    // This is the panel id stored by createViewItem. Items without one are
                    // skipped.
                    String pageId = (String) cmi.getUserData();
                    if (pageId != null) {
                        // A panel counts as open when the manager reports a position for its id.
                        cmi.setSelected(manager.findPosition(pageId) != null);
                    }
                }
            }
        });
        final Menu tools = buildMenu(
                ToolsMenu.toolsGroup,
                buildMenuItems(
                        ToolsMenu.templateApplyEntry,
                        new SeparatorMenuItem(),
                        ToolsMenu.renderLogOpenEntry,
                        ToolsMenu.timelineListOpenEntry,
                        ToolsMenu.pluginsOpenEntry,
                        new SeparatorMenuItem(),
                        ToolsMenu.settingsOpenEntry
                )
        );
        // As in the File handler, the template entry is enabled whenever some page is selected.
        tools.setOnShowing(e ->
                setItemEnabled("Menu.Tools.Source.TemplateApply", getDradara().getPageSeedSelected() instanceof IdentifiedPage)
        );
        MenuItem resetPanelsMenuItem = new MenuItem();
        // This reset entry is built here rather than taken from HelpMenu. Its text is bound to the
        // localized property for its key.
        resetPanelsMenuItem.textProperty().bind(localizedProperty("Menu.Help.ResetPanels"));
        resetPanelsMenuItem.setOnAction(h -> getDradara().getTabPaneManager().resetLayout());
        final Menu help = buildMenu(
                HelpMenu.helpGroup,
                buildMenuItems(
                        HelpMenu.welcomeEntry,
                        HelpMenu.checkUpdatesEntry,
                        new SeparatorMenuItem(),
                        resetPanelsMenuItem
                )
        );
        // Menus appear in the order they are added: File, View, Tools, Help.
        menuBar.getMenus().addAll(file, view, tools, help);
    }

    // The user data holds the id of the panel the item toggles
    private CheckMenuItem createViewItem(String labelKey, String pageId) {
        CheckMenuItem item = new CheckMenuItem();
        item.textProperty().bind(localizedProperty(labelKey));
        item.setUserData(pageId);
        // The click toggles according to the manager's current state, not the item's tick. An open
        // panel is removed and a closed one is activated. The tick is resynced the next time the
        // View menu shows.
        item.setOnAction(h -> {
            HarvestPanelManager manager = getDradara().getTabPaneManager();
            if (manager.findPosition(pageId) != null) {
                manager.removePage(pageId);
            } else {
                manager.activatePage(pageId);
            }
        });
        return item;
    }

    /**
     * Resyncs every check item in the given menu with the open panels, using the same rule as the
     * View menu's showing handler. Items that are not CheckMenuItems, or carry no panel id, are
     * left untouched.
     */
    private static void updateViewChecks(Menu menu) {
        HarvestPanelManager manager = getDradara().getTabPaneManager();
        for (MenuItem mi : menu.getItems()) {
            if (mi instanceof CheckMenuItem) {
                CheckMenuItem cmi = (CheckMenuItem) mi;
                String pageId = (String) cmi.getUserData();
                if (pageId != null) {
                    cmi.setSelected(manager.findPosition(pageId) != null);
                }
            }
        }
    }

    @Override
    public MenuBar getPane() {
        return menuBar;
    }

    /**
     * Returns the first match in menu order. A top-level menu's own id is checked before its
     * items, which are then searched depth first. Returns null when no id matches.
     */
    private MenuItem findMenuItem(String menuCode) {
        MenuItem menuItem;
        for (Menu menu : menuBar.getMenus()) {
            if (menuCode.equals(menu.getId())) {
                menuItem = menu;
                return menuItem;
            }
            if ((menuItem = findItemById(menu.getItems(), menuCode)) != null) {
                return menuItem;
            }
        }
        return null;
    }

    /**
     * Uses the same search order as findMenuItem. An unknown id is ignored silently, leaving every
     * item unchanged.
     */
    private void setItemDisabled(String menuCode, boolean disabled) {
        MenuItem menuItem = null;
        for (Menu menu : menuBar.getMenus()) {
            if (menuCode.equals(menu.getId())) {
                menuItem = menu;
                break;
            } else if ((menuItem = findItemById(menu.getItems(), menuCode)) != null) {
                break;
            }
        }
        if (menuItem == null) {
            return;
        }
        menuItem.setDisable(disabled);
    }

    private void disableItem(String menuCode) {
        setItemDisabled(menuCode, true);
    }

    /**
     * The flag is inverted because JavaFX items carry only a disable property.
     */
    private void setItemEnabled(String menuCode, boolean enabled) {
        setItemDisabled(menuCode, !enabled);
    }

    private void enableItem(String menuCode) {
        setItemEnabled(menuCode, true);
    }

    /**
     * Builds the same recent-project entries as the constructor, but reads the recent list afresh
     * on each call.
     */
    private static List<MenuItem> recentProjectItems() {
        return AppSettings.getRecentProjectList().stream()
                .filter(uri -> uri != null)
                .map(uri -> {
                    URI path = uri;
                    String label;
                    if (path == null) {
                        label = "No URI";
                    } else {
                        // Uses the same segment rule as the constructor. For example, "/x" splits
                        // to ["", "x"], giving the label "/x" and the text ".../" followed by
                        // "/x".
                        String[] segments = path.getPath().split("/");
                        if (segments.length == 0) {
                            label = "";
                        } else if (segments.length == 1) {
                            label = segments[segments.length - 1];
                        } else {
                            label = segments[segments.length - 2] + "/" + segments[segments.length - 1];
                        }
                    }
                    MenuItem mi;
                    mi = new MenuItem(".../" + label);
                    mi.setOnAction(e -> {
                        // Unsaved work is checked before loading. A false result leaves the open
                        // project untouched.
                        if (AppCommands.checkUnsavedTabs(getDradara())) {
                            try {
                                Project project = Project.openProject(path);
                                getDradara().setProject(project);
                            } catch (UnsupportedProjectFormatException ex) {
                                logger.warn("Refusing to open legacy project: {}", ex.getPath());
                                DialogStyler.showError("Project error",
                                        "Project format \"" + ex.getPath().getFileName()
                                                + "\" is incompatible with this version. Create a new project and re-import data.");
                            } catch (Exception ex) {
                                DialogStyler.showError("Project error", "Cannot find project " + path);
                                logger.error("Error loading project", ex);
                                ex.printStackTrace();
                            }
                        }
                    });
                    return mi;
                })
                .collect(Collectors.toList());
    }

    /**
     * Applies the same File-menu enabling rules as that menu's showing handler, for the page
     * selected at the time of the call.
     */
    private void cleanup() {
        final IdentifiedPage selected = getDradara().getPageSeedSelected();
        setItemEnabled("Menu.File.Save", selected instanceof Saveable && ((Saveable) selected).needToSaveProperty().get());
        setItemEnabled("Menu.File.SaveAs", selected instanceof ForceSaveable);
        setItemEnabled("Menu.File.Export.Video.Video", selected instanceof Dismissable);
        setItemEnabled("Menu.File.Export.Video.Layer", selected instanceof Restorable);
        setItemEnabled("Menu.File.Export.Image", selected instanceof Executable);
        setItemEnabled("Menu.File.Export.Template", selected instanceof IdentifiedPage);
    }

    /**
     * Uses the Tools menu's rule: the entry is enabled whenever a page is selected.
     */
    private void updateTemplateApplyState() {
        setItemEnabled("Menu.Tools.Source.TemplateApply", getDradara().getPageSeedSelected() instanceof IdentifiedPage);
    }

    /**
     * Recursion descends into every nested Menu, so ids at any depth are found. An item whose own
     * id matches is returned before its children are searched.
     */
    private static MenuItem findItemById(ObservableList<MenuItem> items, String menuCode) {
        for (MenuItem item : items) {
            if (menuCode.equals(item.getId())) {
                return item;
            } else if (item instanceof Menu) {
                MenuItem candidate;
                if ((candidate = findItemById(((Menu) item).getItems(), menuCode)) != null) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same order as findMenuItem, but over any given menu list. Each menu's own id is
     * compared first, then its subtree.
     */
    private static MenuItem findMenuById(ObservableList<Menu> items, String menuCode) {
        MenuItem item;
        for (Menu menu : items) {
            if (menuCode.equals(menu.getId())) {
                return menu;
            } else if ((item = findItemById(menu.getItems(), menuCode)) != null) {
                return item;
            }
        }
        return null;
    }

    /**
     * Produces the same label as the recent-project entries, without the ".../" prefix. For
     * example, "a/b" splits to ["a", "b"] and gives "a/b", and "c" gives "c".
     */
    private static String describeUri(URI uri) {
        if (uri == null) {
            return "No URI";
        }
        String[] parts = uri.getPath().split("/");
        if (parts.length == 0) {
            return "";
        } else if (parts.length == 1) {
            return parts[parts.length - 1];
        } else {
            return parts[parts.length - 2] + "/" + parts[parts.length - 1];
        }
    }

}

/*
 * Shows the mixel of the currently selected page seed as a tree, with a property list for the
 * chosen entry below it, and lets the user delete units, jump to the indicators page, and apply or
 * save indicator skins. The reset method is the single sync point: onRefresh and onPageSeedChanged
 * both call it, and it compares the selected seed, the mixel session and the mixel state against
 * the cached seedPage, session and state fields. It then queues view updates through
 * Platform.runLater. The context-menu handlers read the same cached mixelGroup, and the skin
 * submenu is rebuilt on every menu request by scanning the project directory for .vtskin files.
 */
package com.dradara.desktop.devicelist;

import com.dradara.desktop.files2.GridLayouts;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.dialogs.DialogStyler;
import com.dradara.desktop.editors.DisplayPage;
import com.dradara.desktop.editor.field.figure.UnitItem;
import com.dradara.desktop.menu.MenuUtils;
import com.dradara.desktop.menu.MixelMenu;
import com.dradara.desktop.mixel.MixelController;
import com.dradara.desktop.app.IdentifiedPage;
import com.dradara.desktop.app.MixelHost;
import com.dradara.desktop.app.SeedPage;
import com.dradara.desktop.app.SubPage;
import com.dradara.desktop.properties.view.PropertyGroupListView;
import com.dradara.desktop.timezone.title.MixelTreeView;
import com.dradara.clip.indicator.IndicatorNode;
import com.dradara.plugin.indicator.IndicatorWrap;
import com.dradara.clip.indicator.SkinSet;
import com.dradara.layer.Mixel;
import com.dradara.layer.VisibleUnit;
import com.dradara.project.Project;
import com.dradara.sdk.IIndicator;
import com.dradara.sdk.IndicatorSkin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MixelBrowserPage extends SeedPage<Node> implements SubPage<Node> {

    private static final Logger log = LoggerFactory.getLogger(MixelBrowserPage.class);

    public static final String PAGE_NAME = "MixelBrowser";

    private static final String BUTTON_KEY = PAGE_NAME + ".Button";

    /**
     * Keys are built by concatenation, so this one is "MixelBrowser.Button.add.text"; the matching
     * strings are looked up through localizedProperty.
     */
    private static final String ADD_TEXT_KEY = BUTTON_KEY + ".add.text";

    private static final String ADD_TOOLTIP_KEY = BUTTON_KEY + ".add.tooltip";

    private static final String DELETE_TEXT_KEY = BUTTON_KEY + ".delete.text";

    private static final String DELETE_TOOLTIP_KEY = BUTTON_KEY + ".delete.tooltip";

    public static final String TITLE_KEY = PAGE_NAME + ".title";

    private final ReadOnlyStringProperty title = localizedProperty(TITLE_KEY);

    private final ReadOnlyStringProperty addTextProperty = localizedProperty(ADD_TEXT_KEY);

    private final ReadOnlyStringProperty addTooltipProperty = localizedProperty(ADD_TOOLTIP_KEY);

    private final ReadOnlyStringProperty deleteTextProperty = localizedProperty(DELETE_TEXT_KEY);

    private final ReadOnlyStringProperty deleteTooltipProperty = localizedProperty(DELETE_TOOLTIP_KEY);

    private final BorderPane root;

    private final MixelTreeView mixelView = new MixelTreeView();

    private final PropertyGroupListView propertiesView = new PropertyGroupListView();

    /**
     * Set only by reset, and null whenever the selected seed is not a MixelHost whose display
     * group is a MixelController; every handler checks it before use.
     */
    private MixelController mixelGroup;

    /**
     * Last mixel session number seen by reset; a different value on a later refresh is what
     * triggers the change check.
     */
    private long session = 0;

    /**
     * Snapshot passed to getMixelChanges as the old state, paired with the fresh state as the new
     * one.
     */
    private Mixel.MixelState state;

    /**
     * Shared by the Delete button, the context-menu entry and the Delete/Backspace keys, so all
     * three remove whatever unit the tree has selected at that moment.
     */
    private final EventHandler<ActionEvent> deleteHandler = event -> {
        if (mixelGroup != null)
            mixelGroup.removeItem(mixelView.unitSelectedProperty().get());
    };

    private MixelHost seedPage;

    public MixelBrowserPage() {
        root = new BorderPane();

        ContextMenu menu = buildContextMenu(MixelMenu.deleteEntry);
        MenuUtils.setItemAction(menu, "Menu.Mixel.delete", deleteHandler);
        mixelView.setContextMenu(menu);
        // Runs on each menu request, so the delete entry's enabled state and the skin submenu
        // always match the current selection rather than the selection when the menu was created.
        mixelView.setOnContextMenuRequested(event -> {
            boolean disabled = mixelView.unitSelectedProperty().get() == null;
            if (disabled) {
                MenuUtils.disableItems(menu, "Menu.Mixel.delete");
            } else {
                MenuUtils.enableItems(menu, "Menu.Mixel.delete");
            }
            addSkinMenuItems(menu);
        });

        BorderPane groupPane = new BorderPane();
        groupPane.setCenter(mixelView);

        // new button
        Button newButton = createButton(addTextProperty, addTooltipProperty, event -> {
            // Adds nothing itself; it only switches the tab pane to the "IndicatorsPanel" page.
            MainWindow.getInstance().getTabPaneManager().activatePage("IndicatorsPanel");
        });
        //delete button
        Button deleteButton = createButton(deleteTextProperty, deleteTooltipProperty, deleteHandler);

        // button panel
        GridPane buttonGrid = new GridPane();
        buttonGrid.setHgap(8);
        buttonGrid.setPadding(new Insets(6, 10, 6, 10));
        buttonGrid.add(newButton, 0, 0);
        buttonGrid.add(deleteButton, 1, 0);
        GridPane.setHgrow(newButton, Priority.ALWAYS);
        GridPane.setHgrow(deleteButton, Priority.ALWAYS);
        GridLayouts.setUnlimitedMaxWidth(newButton,deleteButton);
        groupPane.setBottom(buttonGrid);

        // Listing the selection property as a dependency makes the binding recompute on every
        // selection change, keeping the button disabled while nothing is selected.
        deleteButton.disableProperty().bind(Bindings.createBooleanBinding(
                () -> mixelView.unitSelectedProperty().get() == null,
                mixelView.unitSelectedProperty()));

        // Pushes the tree selection into the controller; while no controller is bound the
        // selection stays local to the view.
        mixelView.unitSelectedProperty().addListener((value, oldDevice, newDevice) -> {
            if (mixelGroup != null) {
                mixelGroup.setSelected(newDevice);
            }

        });

        mixelView.propertiesSelectedProperty().addListener((value, oldDevice, newDevice) -> {
            propertiesView.setList(newDevice);
        });

        SplitPane splitPane = new SplitPane(groupPane, propertiesView);
        splitPane.setOrientation(Orientation.VERTICAL);
        // Places the first divider at 30% of the height, giving the tree the upper part and the
        // property list the rest.
        splitPane.setDividerPositions(0.3, 0.7);

        // A filter runs before the tree's own key handling. Escape selects row 0, and
        // Delete/Backspace go through deleteButton.fire(), which does nothing while the button is
        // disabled, so with no selection the key only gets consumed.
        mixelView.addEventFilter(KeyEvent.KEY_RELEASED, event -> {
            if (event.isConsumed()) {
                return;
            }
            if (event.getCode() == KeyCode.ESCAPE) {
                mixelView.getSelectionModel().select(0);
                event.consume();
            } else if (event.getCode() == KeyCode.BACK_SPACE || event.getCode() == KeyCode.DELETE) {
                deleteButton.fire();
                event.consume();
            }
        });

        root.setCenter(splitPane);

    }

    @Override
    public Node getPane() {
        return root;
    }

    @Override
    public String getPageName() {
        return PAGE_NAME;
    }

    @Override
    public ReadOnlyStringProperty titleProperty() {
        return title;
    }

    @Override
    protected final long refreshIntervalMillis() {
        // Requested polling interval in milliseconds for onRefresh.
        return 50;
    }

    @Override
    public final void onRefresh() {
        reset();
    }

    /**
     * Resolves the seed in three stages. First the selected seed must be a MixelHost, then its
     * display group must be a MixelController, otherwise both are treated as absent. Then the page
     * is rebound or refreshed. Example: switching from seed A to seed B clears the cache and
     * queues clearing of the views, and the block after it binds B's controller in the same call
     * because mixelGroup is now null.
     */
    private void reset() {
        // make sure mixel has not changed in getDradara
        MixelHost newSeedPage = null;
        IdentifiedPage seed = getDradara().getPageSeedSelected();
        if (seed instanceof MixelHost) {
            newSeedPage = (MixelHost) seed;
        }

        // get mixel corresponding to the page
        MixelController newMixelGroup;
        if (newSeedPage != null) {
            DisplayPage displayPage = newSeedPage.getDisplayGroup();
            if (displayPage instanceof MixelController)
                newMixelGroup = (MixelController) displayPage;
            else {
                newSeedPage = null;
                newMixelGroup = null;
            }
        } else {
            newMixelGroup = null;
        }

        //activate mixel
        if (seedPage != newSeedPage) {
            seedPage = newSeedPage;
            mixelGroup = null;
            state = null;
            Platform.runLater(() -> {
                mixelView.setMixel(null);
                propertiesView.clearList();
            });

        }
        if (newSeedPage != null && newMixelGroup != null) {
            Mixel newMixel = newMixelGroup.getMixel();
            if (mixelGroup == null) {
                // first time seedPage has seen a mixel
                mixelGroup = newMixelGroup;
                // Baseline for later comparisons; until the session number changes, further
                // refreshes do nothing.
                session = newMixel.getSession();
                state = newMixel.getState();

                // All view changes are queued onto the JavaFX application thread, in the order
                // reset issued them.
                Platform.runLater(() -> {
                    mixelView.setMixel(mixelGroup);
                    propertiesView.setList(mixelGroup);
                    UnitItem item = newMixelGroup.selectedItemProperty().get();
                    mixelView.selectItem(item);
                    // The page is brought to the front only when the controller already has a
                    // selected item.
                    if (item != null)
                        getDradara().getTabPaneManager().activatePage(PAGE_NAME);
                });


            } else if (newMixel.getSession() != session) {
                // A new session alone is not enough: the views are refreshed only when
                // getMixelChanges reports that the new state differs from the cached one.
                Mixel.MixelState newState = newMixel.getState();
                if (newMixel.getMixelChanges(newState, state).hasChanged()) {
                    Platform.runLater(() -> {
                        propertiesView.refresh();
                        mixelView.refresh();
                        UnitItem item = newMixelGroup.selectedItemProperty().get();
                        mixelView.selectItem(item);
                        if (item != null)
                            getDradara().getTabPaneManager().activatePage(PAGE_NAME);
                    });
                }
                // Updated whether or not anything changed, so one session bump is examined only
                // once.
                session = newMixel.getSession();
                state = newState;
            }
        }
    }

    /**
     * Id that tags the inserted skin submenu so the next menu request can find and remove it.
     */
    private static final String SKIN_MENU_ID = "_skinMenu";

    private void addSkinMenuItems(ContextMenu menu) {
        menu.getItems().removeIf(item -> SKIN_MENU_ID.equals(item.getId()));

        UnitItem selected = mixelView.unitSelectedProperty().get();
        // The submenu appears only for a selected IndicatorNode whose indicator reports itself
        // skinnable; otherwise the menu keeps just its fixed entries.
        if (selected == null) return;

        VisibleUnit unit = selected.getUnit();
        if (!(unit instanceof IndicatorNode)) return;

        IndicatorNode node = (IndicatorNode) unit;
        if (!node.getIndicator().isSkinnable()) return;

        Menu skinMenu = createSkinMenu(node);
        skinMenu.setId(SKIN_MENU_ID);

        // Insert skin menu before the last item
        int sepIndex = Math.max(0, menu.getItems().size() - 1);
        menu.getItems().add(sepIndex, new SeparatorMenuItem());
        menu.getItems().add(sepIndex + 1, skinMenu);
    }

    /**
     * Applies the skin directly to the live indicator, then refreshes the controller so the change
     * is shown.
     */
    private MenuItem createSkinItem(IIndicator indicator, IndicatorSkin skin) {
        MenuItem item = new MenuItem(skin.getTitle());
        item.setOnAction(e -> {
            skin.apply(indicator);
            if (mixelGroup != null)
                mixelGroup.refresh();
        });
        return item;
    }

    /**
     * Builds the entries in order: default skin, any custom skins from the wrap, external skins
     * from project files after a separator, then a separator and the save entry.
     */
    private Menu createSkinMenu(IndicatorNode node) {
        Menu menu = new Menu(translate("Menu.Mixel.skin"));
        IndicatorWrap wrap = node.getIndicatorWrap();
        IIndicator indicator = node.getIndicator();

        menu.getItems().add(createSkinItem(indicator, wrap.getDefaultSkin()));

        IndicatorSkin[] custom = wrap.getCustomSkins();
        if (custom != null) {
            for (IndicatorSkin skin : custom) {
                menu.getItems().add(createSkinItem(indicator, skin));
            }
        }

        // Scan for .vtskin files
        String indicatorUid = node.getIndicatorWrap().getUID();
        List<File> skinFiles = findSkinFiles();
        boolean hasExternal = false;
        for (File file : skinFiles) {
            SkinSet skinSet = SkinSet.load(file);
            if (skinSet.containsSkin(indicatorUid)) {
                // The separator is added once, before the first file that holds a skin for this
                // UID; if no file matches, none is added.
                if (!hasExternal) {
                    menu.getItems().add(new SeparatorMenuItem());
                    hasExternal = true;
                }
                IndicatorSkin skin = skinSet.getSkin(indicatorUid);
                // A skin titled "Dark" in "a.vtskin" is labelled "Dark (a.vtskin)"; with a null
                // title the label is just the file name.
                String label = skin.getTitle() != null
                        ? skin.getTitle() + " (" + file.getName() + ")"
                        : file.getName();
                MenuItem item = new MenuItem(label);
                item.setOnAction(e -> {
                    skin.apply(indicator);
                    if (mixelGroup != null)
                        mixelGroup.refresh();
                });
                menu.getItems().add(item);
            }
        }

        menu.getItems().add(new SeparatorMenuItem());
        MenuItem saveItem = new MenuItem(translate("Menu.Mixel.saveToSkin"));
        saveItem.setOnAction(e -> saveToSkin(node));
        menu.getItems().add(saveItem);

        return menu;
    }

    /**
     * Returns an empty list when there is no bound controller, mixel or project, so the submenu
     * then lists only built-in skins.
     */
    private List<File> findSkinFiles() {
        List<File> files = new ArrayList<>();
        if (mixelGroup == null) return files;
        Mixel mixel = mixelGroup.getMixel();
        if (mixel == null) return files;
        Project project = mixelGroup.getProject();
        if (project == null) return files;

        File projectDir = project.getDirectory().toFile();
        collectSkinFiles(projectDir, files);
        return files;
    }

    /**
     * Depth-first walk that collects files ending in ".vtskin" and skips directories whose names
     * start with a dot; a null listing, as listFiles gives on an I/O error, ends that branch
     * quietly.
     */
    private void collectSkinFiles(File directory, List<File> results) {
        if (!directory.isDirectory()) return;
        File[] children = directory.listFiles();
        if (children == null) return;

        for (File child : children) {
            if (child.isFile() && child.getName().endsWith(".vtskin")) {
                results.add(child);
            } else if (child.isDirectory() && !child.getName().startsWith(".")) {
                collectSkinFiles(child, results);
            }
        }
    }

    /**
     * Both dialogs must be confirmed: cancelling the file chooser or the title prompt returns
     * before anything is written.
     */
    private void saveToSkin(IndicatorNode node) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(translate("Menu.Mixel.saveToSkin"));
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Dradara Skin", "*.vtskin"));

        if (mixelGroup != null) {
            Project project = mixelGroup.getProject();
            if (project != null) {
                chooser.setInitialDirectory(project.getDirectory().toFile());
            }
        }

        // Uses the page's own window as owner, so this relies on root being attached to a scene,
        // which holds when it is reached from the tree's context menu.
        File file = chooser.showSaveDialog(root.getScene().getWindow());
        if (file == null) return;

        String title = DialogStyler.showTextInput(translate("Menu.Mixel.saveToSkin"),
                translate("Menu.Mixel.skin"), node.getIndicator().getTitle());
        if (title == null) return;

        // Load existing or create new skin set
        String indicatorUid = node.getIndicatorWrap().getUID();
        SkinSet skinSet;
        // An existing file is loaded first so skins it holds for other indicators are kept;
        // putSkin below then sets the entry for this UID.
        if (file.exists()) {
            skinSet = SkinSet.load(file);
            if (skinSet.containsSkin(indicatorUid)) {
            }
        } else {
            String setName = file.getName();
            if (setName.endsWith(".vtskin")) {
                // ".vtskin" is 7 characters, so "dark.vtskin" (11 characters) yields the set name
                // "dark".
                setName = setName.substring(0, setName.length() - 7);
            }
            skinSet = new SkinSet(setName);
        }

        // Captures the indicator's current settings as a skin under the title the user entered.
        IndicatorSkin skin = IndicatorSkin.fromIndicator(node.getIndicator(), title);
        skinSet.putSkin(indicatorUid, skin);

        skinSet.save(file);
    }

    private ContextMenu createUnitMenu() {
        return buildContextMenu(MixelMenu.deleteEntry);
    }

    @Override
    protected final void onPageSeedChanged(IdentifiedPage pageSeed) {
        reset();
    }

    private static Tooltip createTooltip(ReadOnlyStringProperty text) {
        Tooltip tooltip = new Tooltip();
        tooltip.textProperty().bind(text);
        return tooltip;
    }

    /**
     * The label follows the localized property through the binding; a null tooltip property leaves
     * the button without a tooltip.
     */
    private static Button createButton(ReadOnlyStringProperty text,
                                       ReadOnlyStringProperty tooltip,
                                       EventHandler<ActionEvent> action) {
        Button button = new Button();
        button.textProperty().bind(text);
        button.setOnAction(action);
        if (tooltip != null) {
            button.setTooltip(createTooltip(tooltip));
        }
        return button;
    }
}

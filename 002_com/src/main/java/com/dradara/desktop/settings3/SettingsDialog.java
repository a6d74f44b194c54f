package com.dradara.desktop.settings3;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dradara.desktop.i18n.Translator;
import com.dradara.desktop.settings2.SettingsCategory;
import com.dradara.desktop.theme.SceneFactory;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Settings dialog with a category list on the left and a content area on
 * the right.
 *
 * <p>Category cells display the translation of each category's
 * {@code Settings.category.<id>} key.  Panes are created lazily when a
 * category is first selected and cached afterwards.
 */
public final class SettingsDialog extends Stage {

    // ═══════════════════════════════════════════════════════════════════════
    // Constants — translation keys
    // ═══════════════════════════════════════════════════════════════════════

    /** Root namespace for Settings keys. */
    private static final String ROOT_KEY = "Settings";

    /** Dialog title (window title bar). */
    public static final String TITLE_KEY = ROOT_KEY + ".title";

    /** Close button label. */
    public static final String CLOSE_KEY = ROOT_KEY + ".close";

    // ── Category names ──────────────────────────────────────────────────────
    public static final String APPEARANCE_KEY      = ROOT_KEY + ".category.appearance";
    public static final String LOCALES_KEY         = ROOT_KEY + ".category.locales";
    public static final String UNITS_KEY           = ROOT_KEY + ".category.units";
    public static final String FOLDERS_KEY         = ROOT_KEY + ".category.folders";
    public static final String MAPS_KEY            = ROOT_KEY + ".category.maps";
    public static final String UPDATES_KEY         = ROOT_KEY + ".category.updates";
    public static final String STARTUP_KEY         = ROOT_KEY + ".category.startup";
    public static final String PLUGINS_KEY         = ROOT_KEY + ".category.plugins";
    public static final String TEMPLATES_KEY       = ROOT_KEY + ".category.templates";
    public static final String PROJECT_DEFAULTS_KEY = ROOT_KEY + ".category.projectDefaults";

    /** WIP placeholder text (for unbuilt categories). */
    public static final String WIP_KEY = ROOT_KEY + ".wip";

    // ═══════════════════════════════════════════════════════════════════════
    // Instance state
    // ═══════════════════════════════════════════════════════════════════════

    /** Translator for the dialog's texts. */
    final Translator messages = new Translator();

    /** Keep pane instances alive (lazy init — only build on first selection). */
    private final Map<String, Pane> panes = new HashMap<>();

    /**
     * Reference to the settings category list — held as a field so
     * {@link SettingsDialog#showSettingsAtCategory} can preselect a
     * category before {@code show()} is called.
     */
    private ListView<SettingsCategory> categoryList;

    // ═══════════════════════════════════════════════════════════════════════
    // Constructor
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Create the dialog with a category sidebar and content area.
     *
     * @param owner the window that triggered this dialog
     */
    private SettingsDialog(Window owner) {
        // A null owner is allowed; the dialog then has no owner, and window-modal blocking has
        // nothing to block.
        if (owner != null) {
            initOwner(owner);
        }
        // Modality and style must be set before the stage is first shown; JavaFX rejects these
        // calls afterwards, so they stay in the constructor.
        initModality(Modality.WINDOW_MODAL);
        initStyle(StageStyle.UTILITY);
        setTitle(messages.translate(TITLE_KEY));
        setMinWidth(760);
        setMinHeight(560);
        // The initial size equals the minimum width but is 90 px taller than the minimum height,
        // so the dialog opens at 760 x 650 and can shrink vertically to 560.
        setWidth(760);
        setHeight(650);

        // ── Categories list ───────────────────────────────────────────────
        List<SettingsCategory> categories = buildCategories();

        // ── Left sidebar: category list ───────────────────────────────────
        ListView<SettingsCategory> categoryList = buildCategoryList(categories);
        // Kept as a field so selectCategory can change the selection after construction; the local
        // name shadows the field only inside this constructor.
        this.categoryList = categoryList;

        // ── Right area: content pane ──────────────────────────────────────
        ScrollPane contentScroll = new ScrollPane();
        contentScroll.setFitToWidth(true);
        // Panes are laid out to the scroll pane's width, so horizontal scrolling is turned off and
        // only vertical scrolling remains.
        contentScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        // Vertical scrollbar is shown only when needed (default behavior)

        // ── Selection → show pane ─────────────────────────────────────────
        categoryList.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldVal, newVal) -> {
                    // A null new value happens when the selection is cleared; the current content
                    // is left in place rather than blanked.
                    if (newVal != null) {
                        // Only the selected category's pane is built, on first selection; later
                        // selections reuse the cached instance from paneFor.
                        Pane pane = paneFor(newVal);
                        contentScroll.setContent(pane);
                    }
                });

        // ── Select first category ────────────────────────────────────────
        categoryList.getSelectionModel().selectFirst();

        // ── Close button ──────────────────────────────────────────────────
        Button closeButton = new Button(messages.translate(CLOSE_KEY));
        closeButton.setOnAction(_ -> close());

        HBox bottomBar = new HBox(closeButton);
        bottomBar.setAlignment(Pos.CENTER_RIGHT);
        bottomBar.setPadding(new Insets(12, 16, 12, 16));
        bottomBar.getStyleClass().add("settings-bottom-bar");

        // ── Layout ────────────────────────────────────────────────────────
        BorderPane root = new BorderPane();
        root.setLeft(categoryList);
        root.setCenter(contentScroll);
        root.setBottom(bottomBar);

        // SceneFactory is used so the dialog gets the shared theme, including the style classes
        // set on the bottom bar and labels.
        Scene scene = SceneFactory.create(root);
        setScene(scene);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Public API
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Show a settings dialog as its own top-level window.
     *
     * @param owner the window that triggered this dialog
     */
    public static void showSettings(Window owner) {
        SettingsDialog dialog = new SettingsDialog(owner);
        dialog.show();
    }

    /**
     * Show a settings dialog with a specific category pre-selected.
     *
     * <p>Mirrors {@link #showSettings(Window)} but highlights the category
     * identified by {@code categoryId} before showing the dialog.
     *
     * @param owner      the window that triggered this dialog
     * @param categoryId category identifier ({@code "updates"}, etc.)
     */
    public static void showSettingsAtCategory(Window owner, String categoryId) {
        SettingsDialog dialog = new SettingsDialog(owner);
        // Selecting before show() fires the selection listener, so the requested pane is built and
        // displayed in the first frame. The first category's pane has already been built by then
        // and stays cached.
        dialog.selectCategory(categoryId);
        dialog.show();
    }

    /**
     * Select the category row whose {@link SettingsCategory#id()}
     * matches {@code id}.  No-op if {@code id} is null or unknown.
     */
    private void selectCategory(String id) {
        // An unknown id leaves the first category selected, because the loop finds no match and
        // returns without a change.
        if (id == null || categoryList == null) return;
        for (SettingsCategory cat : categoryList.getItems()) {
            // Ids are compared exactly and case-sensitively against the literals in
            // buildCategories.
            if (id.equals(cat.id())) {
                categoryList.getSelectionModel().select(cat);
                return;
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Category list builder
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Build the ordered list of settings categories.  Each category is a
     * {@link SettingsCategory} descriptor carrying an ID, a translation key,
     * and a supplier for lazy pane creation.
     */
    private static List<SettingsCategory> buildCategories() {
        // The list order is the sidebar order. Ids must be unique because paneFor caches by id;
        // two categories sharing an id would share one pane. The list is immutable.
        return List.of(
            new SettingsCategory("appearance",      APPEARANCE_KEY,       AppearancePane::new),
            new SettingsCategory("locales",         LOCALES_KEY,          LocalesSettings::new),
            new SettingsCategory("units",           UNITS_KEY,            UnitsSettingsPane::new),
            new SettingsCategory("folders",         FOLDERS_KEY,          FoldersPane::new),
            new SettingsCategory("maps",            MAPS_KEY,             MapsSettings::new),
            new SettingsCategory("projectDefaults", PROJECT_DEFAULTS_KEY, ProjectDefaultsSettings::new),
            new SettingsCategory("updates",         UPDATES_KEY,          UpdatesSettingsPane::new),
            new SettingsCategory("startup",         STARTUP_KEY,          StartupSettingsPane::new),
            new SettingsCategory("plugins",         PLUGINS_KEY,          PluginsSettings::new),
            new SettingsCategory("templates",       TEMPLATES_KEY,        TemplatesSettingsPane::new)
        );
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Sidebar list view
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Build the category list for the left sidebar.
     *
     * <p>Each cell's display text is resolved at render time via
     * {@code messages.translate(titleKey)}.  Panes are only constructed
     * ({@link #paneFor}) when the user selects a category.
     */
    private ListView<SettingsCategory> buildCategoryList(List<SettingsCategory> categories) {
        ListView<SettingsCategory> lv = new ListView<>();
        // Items are the category descriptors, not strings, so selection and lookup work by
        // descriptor and id.
        lv.getItems().addAll(categories);
        lv.setPrefWidth(200);
        lv.setMinWidth(150);

        // Display text = resolved translation, not a toString() of the descriptor.
        lv.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(SettingsCategory item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused by the ListView, so empty or null cells must clear their text
                // or they keep a stale label.
                setText(empty || item == null ? null : messages.translate(item.titleKey()));
            }
        });

        return lv;
    }

    /**
     * Lazy-load the pane for a category.  Panes are cached so switching
     * categories doesn't rebuild them.
     */
    private Pane paneFor(SettingsCategory category) {
        // The cache key is the category id, not the descriptor. The supplier runs at most once per
        // id for the life of this dialog, so pane state survives category switches.
        return panes.computeIfAbsent(category.id(), _ -> category.paneFactory().apply(null));
    }

    // ═══════════════════════════════════════════════════════════════════════
    // WIP placeholder
    // ═══════════════════════════════════════════════════════════════════════

    private Pane buildWipPane() {
        Label wipLabel = new Label(messages.translate(WIP_KEY));
        wipLabel.getStyleClass().add("text-body");

        // A single-label placeholder padded like the other settings pages; nothing in this class
        // calls it.
        VBox wrapper = new VBox(wipLabel);
        wrapper.setPadding(new Insets(24));
        wrapper.setAlignment(Pos.TOP_LEFT);
        return wrapper;
    }

}

/*
 * Shows a modal utility window for one project, listing six settings categories on the left and
 * the selected category's pane in a scrollable centre. Each pane is built lazily from its
 * category's factory with the Project and cached by category id for the life of the dialog, so
 * returning to a category shows the same pane instance. The panes write to the project settings
 * themselves, so the only action is Close. The dialog is reached through the static open method,
 * because the constructor is private.
 */
package com.dradara.desktop.settings2;

import com.dradara.project.Project;
import com.dradara.desktop.i18n.Translator;
import com.dradara.desktop.theme.SceneFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Modal settings window for a project, using a ListView-driven category
 * navigation. Each category is a dedicated JavaFX pane.
 *
 * <p>Layout: {@code BorderPane → Left (ListView) | Center (ScrollPane) | Bottom (action bar)}.
 */
public final class ProjectSettingsDialog extends Stage {

    /**
     * Translation keys; each category key is KEY_PREFIX plus ".category." plus the category id,
     * such as "ProjectSettings.category.osm".
     */
    private static final String KEY_PREFIX = "ProjectSettings";

    public static final String KEY_TITLE = KEY_PREFIX + ".title";
    public static final String KEY_CLOSE = KEY_PREFIX + ".close";

    // Category keys — each is "ProjectSettings.category.<cat-id>".
    public static final String KEY_CATEGORY_GENERAL =
            KEY_PREFIX + ".category.general";
    public static final String KEY_CATEGORY_OSM =
            KEY_PREFIX + ".category.osm";
    public static final String KEY_CATEGORY_EXPORT =
            KEY_PREFIX + ".category.export";
    public static final String KEY_CATEGORY_MIXEL =
            KEY_PREFIX + ".category.mixel";
    public static final String KEY_CATEGORY_SOURCES =
            KEY_PREFIX + ".category.sources";
    public static final String KEY_CATEGORY_STORAGE =
            KEY_PREFIX + ".category.storage";

    /**
     * Shared by the constructor and by the list cells, which translate each category title when
     * the cell is updated.
     */
    final Translator localizer = new Translator();

    private final Project project;
    /**
     * Keyed by SettingsCategory.id(), so each category's pane is created at most once per dialog.
     */
    private final Map<String, Pane> paneCache = new HashMap<>();

    private ProjectSettingsDialog(Window owner, Project project) {
        this.project = project;

        // initOwner is called only when an owner is given.
        if (owner != null) {
            initOwner(owner);
        }
        // The window opens at 800 by 600 and cannot shrink below 700 by 500.
        initModality(Modality.WINDOW_MODAL);
        initStyle(StageStyle.UTILITY);
        setTitle(localizer.translate(KEY_TITLE));
        setMinWidth(700);
        setMinHeight(500);
        setWidth(800);
        setHeight(600);

        // Build category definitions (order = display order).
        List<SettingsCategory> categories = createCategories();

        // Left list
        ListView<SettingsCategory> categoryList =
                createCategoryList(categories);

        // Right content area wrapped in a ScrollPane
        ScrollPane scrollPane = new ScrollPane();
        // Fitting to width with no horizontal bar makes each pane take the viewport width, leaving
        // only vertical scrolling.
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        // Selection → swap content (lazy — build pane on first access)
        categoryList.getSelectionModel().selectedItemProperty()
                .addListener((obs, old, selected) -> {
                    // A null selection is ignored, so the current content stays. This listener is
                    // registered before selectFirst() below, so the first selection already builds
                    // and shows the General pane.
                    if (selected != null) {
                        Pane content = paneCache.computeIfAbsent(
                                selected.id(),
                                k -> selected.paneFactory().apply(project));
                        scrollPane.setContent(content);
                    }
                });

        // Select first category
        categoryList.getSelectionModel().selectFirst();

        // -- Bottom action bar ---------------------------------------------------
        Button closeBtn = new Button(localizer.translate(KEY_CLOSE));
        // Closing only hides the window; changes have already been written by the panes'
        // listeners.
        closeBtn.setOnAction(e -> close());

        HBox bottomBar = new HBox(closeBtn);
        bottomBar.setAlignment(Pos.CENTER_RIGHT);
        bottomBar.setPadding(new Insets(12, 16, 12, 16));
        bottomBar.getStyleClass().add("settings-bottom-bar");

        // -- Assemble -----------------------------------------------------------
        BorderPane root = new BorderPane();
        root.setLeft(categoryList);
        root.setCenter(scrollPane);
        root.setBottom(bottomBar);

        setScene(SceneFactory.create(root));
    }

    // -- Static factory ------------------------------------------------------

    /**
     * Opens the modal settings window for the given project.
     * No-op if {@code project} is null.
     */
    public static void open(Window owner, Project project) {
        // Returns immediately with a null project; show() does not wait for the window to close.
        if (project == null) return;
        new ProjectSettingsDialog(owner, project).show();
    }

    // -- Categories (one line per section) -----------------------------------

    private static List<SettingsCategory> createCategories() {
        // List order is display order. Each id must be unique because it is the cache key, and
        // titleKey is translated by the list cell.
        return List.of(
                new SettingsCategory("general", KEY_CATEGORY_GENERAL,
                        GeneralSettingsPane::new),
                new SettingsCategory("osm", KEY_CATEGORY_OSM,
                        OsmSettingsPane::new),
                new SettingsCategory("export", KEY_CATEGORY_EXPORT,
                        ExportSettingsPane::new),
                new SettingsCategory("mixel", KEY_CATEGORY_MIXEL,
                        MixelSettingsPane::new),
                new SettingsCategory("sources", KEY_CATEGORY_SOURCES,
                        SourcesPane::new),
                new SettingsCategory("storage", KEY_CATEGORY_STORAGE,
                        StoragePane::new)
        );
    }

    private ListView<SettingsCategory> createCategoryList(List<SettingsCategory> categories) {
        ListView<SettingsCategory> list = new ListView<>();
        list.getItems().addAll(categories);
        list.setPrefWidth(200);
        list.setMinWidth(150);
        // Cells are reused, so empty cells must clear their text to avoid showing a stale title.
        list.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(SettingsCategory item, boolean empty) {
                super.updateItem(item, empty);
                setText((empty || item == null) ? null : localizer.translate(item.titleKey()));
            }
        });
        return list;
    }

    // -- Pane factory (lazy cache) -------------------------------------------

    private Pane paneFor(SettingsCategory category) {
        // Uses the same key and factory as the selection listener, so both return the same cached
        // pane for a category.
        return paneCache.computeIfAbsent(category.id(),
                k -> category.paneFactory().apply(project));
    }
}

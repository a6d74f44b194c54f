/*
 * Shows a filterable, paged table of render log rows loaded from the project's render log
 * database. A toolbar above the table sets status and text filters, and a detail panel below shows
 * the chosen row. The filter controls bind both ways to a RenderLogSeed, which also holds the
 * selection, the page index and a revision counter. onRefresh compares the seed revision and the
 * database session with the last values it saw, and only when either differs does it query rows
 * again on the FX thread, keep the selection by id and update the counter. Table selection is
 * copied into the seed, whose listener fills the detail labels and starts a background preview
 * load.
 */
package com.dradara.desktop.renderlog;

import com.dradara.preview.PreviewCache;
import com.dradara.preview.PreviewRequest;
import com.dradara.project.Project;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.db.RenderLogDb;
import com.dradara.sensor.db.RenderLogDb.RenderLogQuery;
import com.dradara.desktop.app.IdentifiedPage;
import com.dradara.desktop.app.ProjectBoundPage;
import com.dradara.desktop.settings.UnitsPreferences;
import com.dradara.units.duration.TimeSystem;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;
import javafx.util.StringConverter;

/**
 * Render log page: a filterable table of render log entries with a toolbar above
 * and a detail panel for the selected entry below.
 */
public final class RenderLogPage extends ProjectBoundPage<BorderPane> implements IdentifiedPage<BorderPane> {

    /**
     * Returned by getPageName; together with PAGE_ID it identifies this page, and the fixed id
     * means one instance per page name.
     */
    public static final String PAGE_NAME = "RenderLogSeed";
    public static final String PAGE_ID = "singleton";

    // ---- Localized text keys ----
    public static final String KEY_TITLE = "RenderLogSeed.title";
    /**
     * Column header keys; each one is turned into a localized property below and bound to the
     * matching column's header text.
     */
    public static final String KEY_COLUMN_SOURCE = "RenderLogSeed.column.source";
    public static final String KEY_COLUMN_INDICATOR = "RenderLogSeed.column.indicator";
    public static final String KEY_COLUMN_START = "RenderLogSeed.column.start";
    public static final String KEY_COLUMN_DURATION = "RenderLogSeed.column.duration";
    public static final String KEY_COLUMN_FPS = "RenderLogSeed.column.fps";
    public static final String KEY_COLUMN_CODEC = "RenderLogSeed.column.codec";
    public static final String KEY_COLUMN_STATUS = "RenderLogSeed.column.status";
    /**
     * Toolbar keys for the filter label, search label, refresh button and search prompt.
     */
    public static final String KEY_TOOLBAR_STATUS = "RenderLogSeed.toolbar.status";
    public static final String KEY_TOOLBAR_SEARCH = "RenderLogSeed.toolbar.search";
    public static final String KEY_TOOLBAR_REFRESH = "RenderLogSeed.toolbar.refresh";
    public static final String KEY_SEARCH_PLACEHOLDER = "RenderLogSeed.toolbar.searchPlaceholder";
    /**
     * The text for this key is used as a template: onRefresh replaces every "{n}" in it with the
     * total row count.
     */
    public static final String KEY_TOOLBAR_COUNTER = "RenderLogSeed.toolbar.counter";
    /**
     * Status keys shown by statusLabel, and through StatusConverter in the status filter; the
     * "all" text stands for the null filter value.
     */
    public static final String KEY_STATUS_ALL = "RenderLogSeed.status.all";
    public static final String KEY_STATUS_SUCCESS = "RenderLogSeed.status.success";
    public static final String KEY_STATUS_FAILED = "RenderLogSeed.status.failed";
    public static final String KEY_STATUS_CANCELLED = "RenderLogSeed.status.cancelled";
    public static final String KEY_STATUS_RUNNING = "RenderLogSeed.status.running";
    /**
     * Text that describeEntry returns for an entry whose hash is null.
     */
    public static final String KEY_WHOLE_MIXEL = "RenderLogSeed.wholeMixel";
    public static final String KEY_LAYER_NOT_FOUND = "RenderLogSeed.layerNotFound";

    /**
     * Every UI text on the page binds to one of these properties instead of copying the string, so
     * a label follows whatever its property holds.
     */
    private final ReadOnlyStringProperty titleValue = localizedProperty(KEY_TITLE);
    private final ReadOnlyStringProperty sourceHeader = localizedProperty(KEY_COLUMN_SOURCE);
    private final ReadOnlyStringProperty indicatorHeader = localizedProperty(KEY_COLUMN_INDICATOR);
    private final ReadOnlyStringProperty startHeader = localizedProperty(KEY_COLUMN_START);
    private final ReadOnlyStringProperty durationHeader = localizedProperty(KEY_COLUMN_DURATION);
    private final ReadOnlyStringProperty fpsHeader = localizedProperty(KEY_COLUMN_FPS);
    private final ReadOnlyStringProperty codecHeader = localizedProperty(KEY_COLUMN_CODEC);
    private final ReadOnlyStringProperty statusHeader = localizedProperty(KEY_COLUMN_STATUS);
    private final ReadOnlyStringProperty statusFilterLabel = localizedProperty(KEY_TOOLBAR_STATUS);
    private final ReadOnlyStringProperty searchLabel = localizedProperty(KEY_TOOLBAR_SEARCH);
    private final ReadOnlyStringProperty refreshLabel = localizedProperty(KEY_TOOLBAR_REFRESH);
    private final ReadOnlyStringProperty searchPlaceholder = localizedProperty(KEY_SEARCH_PLACEHOLDER);
    /**
     * This one is read with get() only when rows are reloaded, so a change to it shows up in the
     * counter only after the next reload.
     */
    private final ReadOnlyStringProperty counterFormat = localizedProperty(KEY_TOOLBAR_COUNTER);
    private final ReadOnlyStringProperty allStatusText = localizedProperty(KEY_STATUS_ALL);
    private final ReadOnlyStringProperty runningText = localizedProperty(KEY_STATUS_RUNNING);
    private final ReadOnlyStringProperty successText = localizedProperty(KEY_STATUS_SUCCESS);
    private final ReadOnlyStringProperty failedText = localizedProperty(KEY_STATUS_FAILED);
    private final ReadOnlyStringProperty cancelledText = localizedProperty(KEY_STATUS_CANCELLED);
    private final ReadOnlyStringProperty wholeMixelText = localizedProperty(KEY_WHOLE_MIXEL);
    private final ReadOnlyStringProperty layerNotFoundText = localizedProperty(KEY_LAYER_NOT_FOUND);

    /**
     * Rows per page; onRefresh multiplies it by the seed's page index, so page 2 passes 1000 to
     * queryRows.
     */
    private static final int PAGE_SIZE = 500;

    /**
     * Shared state for the whole page: filters, selection, page index and the revision counter
     * that onRefresh watches. It is loaded from and saved to the project's setting database.
     */
    private final RenderLogSeed seed;
    /**
     * Row actions used by the context menu and by double-click; its callback bumps the seed
     * revision.
     */
    private final RenderLogActions actions;
    /**
     * Top-level pane returned by getPane; it wraps the toolbar, table and detail panel in one
     * VBox.
     */
    private final BorderPane root;

    /** Table view rendering data rows matching current toolbar filters. */
    private final TableView<PreviewRequest> table;
    /** Cached list of rows matching current toolbar filters. Rebuilt when the revision or session changes. */
    private final ObservableList<PreviewRequest> items = FXCollections.observableArrayList();
    /** Counter label formatted via {@link #KEY_TOOLBAR_COUNTER}. */
    private final Label counterLabel = new Label();

    /** Date format, rebuilt when {@link UnitsPreferences#timeProperty()} changes. */
    private SimpleDateFormat dateFormat;

    /**
     * Last seed revision and database session that onRefresh reloaded for. Both start at -1, so
     * the first refresh reloads unless the revision and session are both also -1.
     */
    private long lastStamp = -1;
    private long lastSession = -1;

    /**
     * Builds the whole UI inline, then wires the selection listeners and calls onRefresh once, so
     * rows show up without waiting for a timed refresh.
     */
    public RenderLogPage(Project project) {
        super(project);

        // The seed has to exist before any control binds to it, so it is loaded first.
        this.seed = RenderLogSeed.load(project.getSettingDb());
        // A deleted entry bumps the revision, so the next refresh reloads the rows.
        this.actions = new RenderLogActions(project, id -> seed.incrementRevision());

        // The date format has to be set before any cell or detail label formats a timestamp; the
        // listener below swaps it out when the time preference changes.
        updateDateFormat();
        UnitsPreferences.timeProperty().addListener((obs, oldVal, newVal) -> {
            updateDateFormat();
            seed.incrementRevision(); // reload rows with the new format
        });

        // ---- Toolbar ----
        Label statusLabel = new Label();
        statusLabel.textProperty().bind(statusFilterLabel);
        // The first choice is null, which means no status filter; StatusConverter shows it with
        // the "all" text.
        ChoiceBox<PreviewRequest.RenderStatus> statusCombo = new ChoiceBox<>();
        statusCombo.getItems().add(null); // null = "all"
        statusCombo.getItems().addAll(PreviewRequest.RenderStatus.values());
        statusCombo.setConverter(new StatusConverter(this));
        // The chosen status is stored in the seed, and onRefresh reads it from there when it
        // builds the query.
        statusCombo.valueProperty().bindBidirectional(seed.statusFilterProperty());
        statusCombo.setPrefWidth(120);

        Label searchLabel = new Label();
        searchLabel.textProperty().bind(this.searchLabel);
        TextField searchField = new TextField();
        searchField.promptTextProperty().bind(searchPlaceholder);
        searchField.setPrefWidth(280);
        // The search text goes into the seed the same way and is passed as the last argument of
        // RenderLogQuery.
        searchField.textProperty().bindBidirectional(seed.searchTextProperty());

        Button refreshBtn = new Button();
        refreshBtn.textProperty().bind(refreshLabel);
        // Refreshing only bumps the revision; the reload itself happens on the next onRefresh,
        // which sees the new revision.
        refreshBtn.setOnAction(e -> seed.incrementRevision());

        Region filler = new Region();
        // The growing filler pushes counterLabel to the right edge of the toolbar.
        HBox.setHgrow(filler, Priority.ALWAYS);

        counterLabel.setStyle("-fx-opacity: 0.7;");

        HBox toolbar = new HBox(8, statusLabel, statusCombo, searchLabel, searchField, refreshBtn, filler, counterLabel);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(8, 12, 8, 12));

        // ---- Table ----
        this.table = new TableView<>(items);
        // Only one row can be selected, so the selection maps onto the single selected entry held
        // in the seed.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        TableColumn<PreviewRequest, String> sourceCol = new TableColumn<>();
        sourceCol.textProperty().bind(sourceHeader);
        // The source is looked up from the row's node id each time a cell asks for its value;
        // lookupProjectTitle falls back to "#" plus the id.
        sourceCol.setCellValueFactory(cd -> new SimpleStringProperty(lookupProjectTitle(cd.getValue().nodeId())));
        sourceCol.setPrefWidth(150);
        sourceCol.setSortable(false);

        TableColumn<PreviewRequest, String> indicatorCol = new TableColumn<>();
        indicatorCol.textProperty().bind(indicatorHeader);
        // Text comes from describeEntry: the localized whole-mixel text, the layer title, or the
        // device name plus a short hash.
        indicatorCol.setCellValueFactory(cd -> new SimpleStringProperty(describeEntry(cd.getValue())));
        indicatorCol.setPrefWidth(280);
        indicatorCol.setSortable(false);

        // The dateFormat field is read when the cell value is made, so after a format change the
        // rows show the new pattern once they reload.
        TableColumn<PreviewRequest, String> startCol = new TableColumn<>();
        startCol.textProperty().bind(startHeader);
        startCol.setCellValueFactory(cd -> new SimpleStringProperty(
                dateFormat.format(new Date(cd.getValue().startTime()))));
        startCol.setPrefWidth(170);
        startCol.setSortable(false);

        TableColumn<PreviewRequest, String> durCol = new TableColumn<>();
        durCol.textProperty().bind(durationHeader);
        // Turns milliseconds into hours, minutes and seconds, with the sub-second part cut off.
        // For example, 3725000 ms gives 3725 s, then h=1, m=125/60=2 and s=5, shown as "01:02:05".
        // Zero or negative values show a dash.
        durCol.setCellValueFactory(cd -> {
            long ms = cd.getValue().durationMs();
            String text;
            if (ms <= 0) {
                text = "—";
            } else {
                long sec = ms / 1000;
                long h = sec / 3600;
                long m = (sec % 3600) / 60;
                long s = sec % 60;
                text = String.format("%02d:%02d:%02d", h, m, s);
            }
            return new SimpleStringProperty(text);
        });
        durCol.setPrefWidth(90);
        durCol.setSortable(false);

        // formatNumber prints whole rates with no decimals, so 30.0 shows as "30" and 29.97 keeps
        // two places.
        TableColumn<PreviewRequest, String> fpsCol = new TableColumn<>();
        fpsCol.textProperty().bind(fpsHeader);
        fpsCol.setCellValueFactory(cd -> new SimpleStringProperty(
                formatNumber(cd.getValue().fps())));
        fpsCol.setPrefWidth(50);
        fpsCol.setSortable(false);

        TableColumn<PreviewRequest, String> codecCol = new TableColumn<>();
        codecCol.textProperty().bind(codecHeader);
        codecCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().codec()));
        codecCol.setPrefWidth(100);
        codecCol.setSortable(false);

        TableColumn<PreviewRequest, String> statusCol = new TableColumn<>();
        statusCol.textProperty().bind(statusHeader);
        // Each status maps to one symbol, the same mapping as statusSymbol; a status that matches
        // none of them, null included, shows an empty cell.
        statusCol.setCellValueFactory(cd -> {
            PreviewRequest r = cd.getValue();
            String s;
            PreviewRequest.RenderStatus st = r.status();
            if (st == PreviewRequest.RenderStatus.SUCCESS) s = "✓";
            else if (st == PreviewRequest.RenderStatus.RUNNING) s = "⟳";
            else if (st == PreviewRequest.RenderStatus.FAILED) s = "✗";
            else if (st == PreviewRequest.RenderStatus.CANCELLED) s = "⊘";
            else s = "";
            return new SimpleStringProperty(s);
        });
        statusCol.setPrefWidth(40);
        statusCol.setStyle("-fx-alignment: CENTER;");
        statusCol.setSortable(false);

        // The column has no header and is held at 36 px by equal pref, min and max widths; its
        // cells are MenuButtonCell instances.
        TableColumn<PreviewRequest, Void> menuCol = new TableColumn<>();
        menuCol.setPrefWidth(36);
        menuCol.setMinWidth(36);
        menuCol.setMaxWidth(36);
        menuCol.setResizable(false);
        menuCol.setSortable(false);

        table.getColumns().addAll(sourceCol, indicatorCol, startCol, durCol, fpsCol, codecCol, statusCol, menuCol);

        // Row factory with ⋮ button cell
        menuCol.setCellFactory(col -> new MenuButtonCell());
        // Rows are reused for different items, so each row's menu reads the item through a
        // supplier at the moment it acts instead of capturing one entry.
        table.setRowFactory(tv -> {
            TableRow<PreviewRequest> row = new TableRow<>();
            RenderLogRowMenu menuState = new RenderLogRowMenu(actions, () -> row.getItem());
            // Empty rows get no context menu, so the menu button and right-click do nothing on
            // them.
            row.contextMenuProperty().bind(
                    Bindings.when(row.emptyProperty())
                            .then((ContextMenu) null)
                            .otherwise(menuState.getMenu())
            );
            // A double-click on a filled row opens the folder of that row's entry through the
            // actions object.
            row.setOnMouseClicked(e -> {
                if (!row.isEmpty() && e.getClickCount() == 2 && row.getItem() != null) {
                    actions.openFolder(row.getItem());
                }
            });
            return row;
        });

        // ---- Detail panel ----
        ImageView previewImage = new ImageView();
        // The preview is scaled to fit 240 by 135 while keeping its aspect ratio.
        previewImage.setFitWidth(240);
        previewImage.setFitHeight(135);
        previewImage.setPreserveRatio(true);
        previewImage.setSmooth(true);

        StackPane previewPane = new StackPane(previewImage);
        previewPane.setMinSize(240, 135);
        // With equal min and max sizes the pane keeps a fixed 240 by 135 frame, whatever the image
        // size.
        previewPane.setMaxSize(240, 135);
        previewPane.setStyle("-fx-border-color: #3A3D44; -fx-border-width: 1;");

        // Plain and checkerboard backgrounds for the preview.
        javafx.scene.layout.Background plainBg = javafx.scene.layout.Background.fill(
                javafx.scene.paint.Color.web("#1E2024"));
        // Both backgrounds are built once and swapped per selection: the checker for entries with
        // alpha, the plain fill otherwise.
        javafx.scene.layout.Background checkerBg = createCheckerBackground();
        // The checker is the starting look and the one shown again when nothing is selected.
        previewPane.setBackground(checkerBg);

        // Detail labels — populated on selection.
        GridPane detailGrid = new GridPane();
        detailGrid.setHgap(12);
        detailGrid.setVgap(4);

        Label titleLabel = new Label();
        titleLabel.setStyle("-fx-font-weight: bold;");

        Label fileLabel = new Label();
        Label dimsLabel = new Label();
        Label sizeLabel = new Label();
        Label fpsCodecLabel = new Label();
        Label mixelSizeLabel = new Label();
        Label posLabel = new Label();
        Label startLabel = new Label();
        Label endLabel = new Label();

        // The title spans all four columns; captions sit in columns 0 and 2, and their values sit
        // in columns 1 and 3.
        detailGrid.add(titleLabel, 0, 0, 4, 1);
        detailGrid.add(new Label("File"), 0, 1);
        detailGrid.add(fileLabel, 1, 1, 3, 1);
        detailGrid.add(new Label("Size"), 0, 2);
        detailGrid.add(sizeLabel, 1, 2);
        detailGrid.add(new Label("Resolution"), 2, 2);
        detailGrid.add(dimsLabel, 3, 2);
        detailGrid.add(new Label("FPS/Codec"), 0, 3);
        detailGrid.add(fpsCodecLabel, 1, 3, 3, 1);
        detailGrid.add(new Label("Source mixel"), 0, 4);
        detailGrid.add(mixelSizeLabel, 1, 4);
        detailGrid.add(new Label("Position"), 2, 4);
        detailGrid.add(posLabel, 3, 4);
        detailGrid.add(new Label("Created"), 0, 5);
        detailGrid.add(startLabel, 1, 5);
        detailGrid.add(new Label("Finished"), 2, 5);
        detailGrid.add(endLabel, 3, 5);

        HBox detailPanel = new HBox(12, previewPane, detailGrid);
        detailPanel.setPadding(new Insets(8, 12, 8, 12));

        // ---- Wire selection → detail panel ----
        seed.selectedProperty().addListener((obs, oldVal, newVal) -> {
            // With no selection, every detail label is cleared, any image is removed and the
            // background goes back to the checker.
            PreviewRequest r = newVal;
            if (r == null) {
                titleLabel.setText("");
                fileLabel.setText("");
                dimsLabel.setText("");
                sizeLabel.setText("");
                fpsCodecLabel.setText("");
                mixelSizeLabel.setText("");
                posLabel.setText("");
                startLabel.setText("");
                endLabel.setText("");
                previewImage.setImage(null);
                previewPane.setBackground(checkerBg);
                return;
            }

            // The background tells whether the render has transparency: the checker shows through
            // alpha pixels, while an opaque render gets the plain fill.
            previewPane.setBackground(r.hasAlpha() ? checkerBg : plainBg);

            String title = describeEntry(r);
            String projectName = lookupProjectTitle(r.nodeId());
            // For example, an entry described as "Layer 1" under a node titled "Main" gives "Layer
            // 1  @ Main".
            titleLabel.setText(title + "  @ " + projectName);
            String baseFileName = r.fileName() != null ? r.fileName() : "";
            fileLabel.setText(baseFileName);
            dimsLabel.setText(r.width() + " × " + r.height());
            // A null file size shows a dash; otherwise formatSize picks B, KB, MB or GB.
            sizeLabel.setText(r.fileSize() != null ? formatSize(r.fileSize()) : "—");
            fpsCodecLabel.setText(formatNumber(r.fps()) + " · " + r.codec() + " · alpha=" + (r.hasAlpha() ? "yes" : "no"));
            mixelSizeLabel.setText(r.mixelWidth() + " × " + r.mixelHeight());
            posLabel.setText(r.positionX() + ", " + r.positionY());
            // The created time always has a value; the finished time shows a dash while it is
            // null.
            startLabel.setText(dateFormat.format(new Date(r.createdAt())));
            endLabel.setText(r.finishedAt() != null
                    ? dateFormat.format(new Date(r.finishedAt())) : "—");
            // The preview load comes last; it clears the image view and may fill it later from a
            // background thread.
            loadPreview(r, previewImage);
        });

        // ---- Layout ----
        VBox centre = new VBox(toolbar, table, detailPanel);
        // The table takes all the spare height, leaving the toolbar and detail panel at their
        // preferred heights.
        VBox.setVgrow(table, Priority.ALWAYS);

        // The root is built before selection sync and the first onRefresh, so the pane is ready by
        // the time rows arrive.
        root = new BorderPane(centre);

        // ---- Table selection ↔ seed sync ----
        table.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) ->
                seed.selectedProperty().set(newVal));

        // ---- Initial data load ----
        onRefresh();
    }

    // ================================================================
    //  Internal UI assembly
    // ================================================================

    private Node createToolbar() {
        // Builds the same toolbar as the constructor, with fresh controls bound to the same seed
        // properties and the shared counterLabel.
        Label statusLabel = new Label();
        statusLabel.textProperty().bind(statusFilterLabel);
        ChoiceBox<PreviewRequest.RenderStatus> statusCombo = new ChoiceBox<>();
        statusCombo.getItems().add(null); // null = "all"
        statusCombo.getItems().addAll(PreviewRequest.RenderStatus.values());
        statusCombo.setConverter(new StatusConverter(this));
        statusCombo.valueProperty().bindBidirectional(seed.statusFilterProperty());
        statusCombo.setPrefWidth(120);

        Label searchLabel = new Label();
        searchLabel.textProperty().bind(this.searchLabel);
        javafx.scene.control.TextField searchField = new javafx.scene.control.TextField();
        searchField.promptTextProperty().bind(searchPlaceholder);
        searchField.setPrefWidth(280);
        searchField.textProperty().bindBidirectional(seed.searchTextProperty());

        Button refreshBtn = new Button();
        refreshBtn.textProperty().bind(refreshLabel);
        refreshBtn.setOnAction(e -> seed.incrementRevision());

        Region filler = new Region();
        HBox.setHgrow(filler, Priority.ALWAYS);

        // counterLabel is a field shared with the constructor's toolbar, so this style applies to
        // that same label instance.
        counterLabel.setStyle("-fx-opacity: 0.7;");

        HBox toolbar = new HBox(8, statusLabel, statusCombo, searchLabel, searchField, refreshBtn, filler, counterLabel);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(8, 12, 8, 12));
        return toolbar;
    }

    /**
     * Builds the same eight columns as the constructor over the shared items list, with rows from
     * createRowFactory.
     */
    private TableView<PreviewRequest> createTable() {
        TableView<PreviewRequest> tv = new TableView<>(items);
        tv.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        tv.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

        TableColumn<PreviewRequest, String> sourceCol = new TableColumn<>();
        sourceCol.textProperty().bind(sourceHeader);
        sourceCol.setCellValueFactory(cd -> new SimpleStringProperty(lookupProjectTitle(cd.getValue().nodeId())));
        sourceCol.setPrefWidth(150);
        sourceCol.setSortable(false);

        TableColumn<PreviewRequest, String> indicatorCol = new TableColumn<>();
        indicatorCol.textProperty().bind(indicatorHeader);
        indicatorCol.setCellValueFactory(cd -> new SimpleStringProperty(describeEntry(cd.getValue())));
        indicatorCol.setPrefWidth(280);
        indicatorCol.setSortable(false);

        TableColumn<PreviewRequest, String> startCol = new TableColumn<>();
        startCol.textProperty().bind(startHeader);
        startCol.setCellValueFactory(cd -> new SimpleStringProperty(
                dateFormat.format(new Date(cd.getValue().startTime()))));
        startCol.setPrefWidth(170);
        startCol.setSortable(false);

        TableColumn<PreviewRequest, String> durCol = new TableColumn<>();
        durCol.textProperty().bind(durationHeader);
        durCol.setCellValueFactory(cd -> {
            long ms = cd.getValue().durationMs();
            String text;
            if (ms <= 0) {
                text = "—";
            } else {
                long sec = ms / 1000;
                long h = sec / 3600;
                long m = (sec % 3600) / 60;
                long s = sec % 60;
                text = String.format("%02d:%02d:%02d", h, m, s);
            }
            return new SimpleStringProperty(text);
        });
        durCol.setPrefWidth(90);
        durCol.setSortable(false);

        TableColumn<PreviewRequest, String> fpsCol = new TableColumn<>();
        fpsCol.textProperty().bind(fpsHeader);
        fpsCol.setCellValueFactory(cd -> new SimpleStringProperty(
                formatNumber(cd.getValue().fps())));
        fpsCol.setPrefWidth(50);
        fpsCol.setSortable(false);

        TableColumn<PreviewRequest, String> codecCol = new TableColumn<>();
        codecCol.textProperty().bind(codecHeader);
        codecCol.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().codec()));
        codecCol.setPrefWidth(100);
        codecCol.setSortable(false);

        TableColumn<PreviewRequest, String> statusCol = new TableColumn<>();
        statusCol.textProperty().bind(statusHeader);
        statusCol.setCellValueFactory(cd -> {
            PreviewRequest r = cd.getValue();
            String s;
            PreviewRequest.RenderStatus st = r.status();
            if (st == PreviewRequest.RenderStatus.SUCCESS) s = "✓";
            else if (st == PreviewRequest.RenderStatus.RUNNING) s = "⟳";
            else if (st == PreviewRequest.RenderStatus.FAILED) s = "✗";
            else if (st == PreviewRequest.RenderStatus.CANCELLED) s = "⊘";
            else s = "";
            return new SimpleStringProperty(s);
        });
        statusCol.setPrefWidth(40);
        statusCol.setStyle("-fx-alignment: CENTER;");
        statusCol.setSortable(false);

        TableColumn<PreviewRequest, Void> menuCol = new TableColumn<>();
        menuCol.setPrefWidth(36);
        menuCol.setMinWidth(36);
        menuCol.setMaxWidth(36);
        menuCol.setResizable(false);
        menuCol.setSortable(false);

        tv.getColumns().addAll(sourceCol, indicatorCol, startCol, durCol, fpsCol, codecCol, statusCol, menuCol);

        // createRowFactory also sets the menu column's cell factory, so the column must be passed
        // in before the table is returned.
        tv.setRowFactory(createRowFactory(menuCol));

        return tv;
    }

    /**
     * Returns a row factory matching the constructor's inline one: a per-row menu bound to null
     * for empty rows, plus a double-click handler that opens the folder.
     */
    private Callback<TableView<PreviewRequest>, TableRow<PreviewRequest>> createRowFactory(
            TableColumn<PreviewRequest, Void> menuCol) {
        // A side effect on the passed column: it installs MenuButtonCell as the cell factory for
        // the menu column.
        menuCol.setCellFactory(col -> new MenuButtonCell());
        return tv -> {
            TableRow<PreviewRequest> row = new TableRow<>();
            RenderLogRowMenu menuState = new RenderLogRowMenu(actions, () -> row.getItem());
            row.contextMenuProperty().bind(
                    Bindings.when(row.emptyProperty())
                            .then((ContextMenu) null)
                            .otherwise(menuState.getMenu()));
            row.setOnMouseClicked(e -> {
                if (!row.isEmpty() && e.getClickCount() == 2 && row.getItem() != null) {
                    actions.openFolder(row.getItem());
                }
            });
            return row;
        };
    }

    /**
     * Builds the preview frame and detail grid like the constructor does, and adds its own
     * listener on the seed's selection that fills them.
     */
    private Node createPreviewPane() {
        ImageView iv = new ImageView();
        iv.setFitWidth(240);
        iv.setFitHeight(135);
        iv.setPreserveRatio(true);
        iv.setSmooth(true);

        StackPane pane = new StackPane(iv);
        pane.setMinSize(240, 135);
        pane.setMaxSize(240, 135);
        pane.setStyle("-fx-border-color: #3A3D44; -fx-border-width: 1;");

        javafx.scene.layout.Background plainBg = javafx.scene.layout.Background.fill(
                javafx.scene.paint.Color.web("#1E2024"));
        javafx.scene.layout.Background checkerBg = createCheckerBackground();
        pane.setBackground(checkerBg);

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(4);

        Label titleLabel = new Label();
        titleLabel.setStyle("-fx-font-weight: bold;");

        Label fileLabel = new Label();
        Label dimsLabel = new Label();
        Label sizeLabel = new Label();
        Label fpsCodecLabel = new Label();
        Label mixelSizeLabel = new Label();
        Label posLabel = new Label();
        Label startLabel = new Label();
        Label endLabel = new Label();

        grid.add(titleLabel, 0, 0, 4, 1);
        grid.add(new Label("File"), 0, 1);
        grid.add(fileLabel, 1, 1, 3, 1);
        grid.add(new Label("Size"), 0, 2);
        grid.add(sizeLabel, 1, 2);
        grid.add(new Label("Resolution"), 2, 2);
        grid.add(dimsLabel, 3, 2);
        grid.add(new Label("FPS/Codec"), 0, 3);
        grid.add(fpsCodecLabel, 1, 3, 3, 1);
        grid.add(new Label("Source mixel"), 0, 4);
        grid.add(mixelSizeLabel, 1, 4);
        grid.add(new Label("Position"), 2, 4);
        grid.add(posLabel, 3, 4);
        grid.add(new Label("Created"), 0, 5);
        grid.add(startLabel, 1, 5);
        grid.add(new Label("Finished"), 2, 5);
        grid.add(endLabel, 3, 5);

        HBox panel = new HBox(12, pane, grid);
        panel.setPadding(new Insets(8, 12, 8, 12));

        // Same filling as the constructor's listener, but against this method's own image view,
        // pane and labels.
        seed.selectedProperty().addListener((obs, o, n) -> {
            PreviewRequest r = n;
            if (r == null) {
                titleLabel.setText("");
                fileLabel.setText("");
                dimsLabel.setText("");
                sizeLabel.setText("");
                fpsCodecLabel.setText("");
                mixelSizeLabel.setText("");
                posLabel.setText("");
                startLabel.setText("");
                endLabel.setText("");
                iv.setImage(null);
                pane.setBackground(checkerBg);
                return;
            }
            pane.setBackground(r.hasAlpha() ? checkerBg : plainBg);
            String title = describeEntry(r);
            String projectName = lookupProjectTitle(r.nodeId());
            titleLabel.setText(title + "  @ " + projectName);
            fileLabel.setText(r.fileName() != null ? r.fileName() : "");
            dimsLabel.setText(r.width() + " × " + r.height());
            sizeLabel.setText(r.fileSize() != null ? formatSize(r.fileSize()) : "—");
            fpsCodecLabel.setText(formatNumber(r.fps()) + " · " + r.codec() + " · alpha=" + (r.hasAlpha() ? "yes" : "no"));
            mixelSizeLabel.setText(r.mixelWidth() + " × " + r.mixelHeight());
            posLabel.setText(r.positionX() + ", " + r.positionY());
            startLabel.setText(dateFormat.format(new Date(r.createdAt())));
            endLabel.setText(r.finishedAt() != null
                    ? dateFormat.format(new Date(r.finishedAt())) : "—");
            loadPreview(r, iv);
        });

        return panel;
    }

    // ================================================================
    //  Preview loading
    // ================================================================

    /**
     * Loads the preview image of a successful render on a background thread.
     * The image stays empty for other entries or when no preview data is available.
     */
    private void loadPreview(PreviewRequest request, ImageView imageView) {
        // Cleared first, so the previous entry's image never stays on screen while a new one loads
        // or when none will be loaded.
        imageView.setImage(null);

        // Only entries with SUCCESS status get a preview; a null request or any other status
        // leaves the view empty.
        if (request == null || request.status() != PreviewRequest.RenderStatus.SUCCESS) return;

        // Each call starts its own thread, so rendering the preview stays off the FX thread; the
        // thread name carries the entry id.
        Thread t = new Thread(() -> {
            byte[] data = PreviewCache.renderPreview(getProject(), request);
            // Null or empty data means no preview, and the view stays cleared.
            if (data == null || data.length == 0) return;
            Platform.runLater(() -> {
                // The identity check drops the image if the selection moved on during rendering.
                // This includes onRefresh swapping in a new object with the same id, which fires
                // the listener again and starts a fresh load.
                if (seed.selectedProperty().get() != request) return;
                imageView.setImage(new javafx.scene.image.Image(
                        new java.io.ByteArrayInputStream(data)));
            });
        }, "RenderLog-preview-" + request.id());
        // As a daemon, a pending preview thread does not keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    // ================================================================
    //  Refresh
    // ================================================================

    @Override
    protected long refreshIntervalMillis() {
        // Interval in milliseconds that this page reports to its base class through this override.
        return 500;
    }

    @Override
    public void onRefresh() {
        // The base refresh runs first; the change check below then decides whether any database
        // work is needed.
        super.onRefresh();

        // The revision goes up on refresh, deletion and time-format changes. The session comes
        // from the database, so a change in either one forces a reload.
        long stamp = seed.getRevision();
        RenderLogDb db = getProject().getRenderLogDb();
        // With no database the session counts as -1, so a database appearing or vanishing also
        // counts as a change.
        long session = db != null ? db.getSession() : -1;
        boolean revisionChanged = stamp != lastStamp;
        boolean changed = revisionChanged || session != lastSession;
        // Skips all work when nothing changed, which keeps frequent refresh calls cheap.
        if (!changed) return;
        // The last-seen values are stored before the deferred reload, so a second call before it
        // runs does not queue another one.
        lastStamp = stamp;
        lastSession = session;

        // The query and the list update run on the FX thread, because items backs the table. The
        // database is fetched again there because it may have changed in the meantime.
        Platform.runLater(() -> {
            RenderLogDb db2 = getProject().getRenderLogDb();
            if (db2 != null) {
                var query = new RenderLogQuery(seed.statusFilterProperty().get(),
                        seed.sourceFilterProperty().get(), seed.indicatorTypeFilterProperty().get(),
                        seed.searchTextProperty().get());
                // The second argument is the page index times PAGE_SIZE; for example, page 0 gives
                // 0 and page 3 gives 1500.
                var rows = db2.queryRows(query, seed.pageIndexProperty().get() * PAGE_SIZE);
                var total = db2.countRows(query);
                // The selection is captured before setAll replaces the rows, so it can be matched
                // by id afterwards.
                PreviewRequest current = seed.selectedProperty().get();
                items.setAll(rows);
                if (current != null) {
                    // If a row with the same id is still present and has changed, that fresh
                    // object becomes the selection in both seed and table. If it is gone or equal,
                    // nothing is reselected.
                    PreviewRequest newSel = rows.stream().filter(r -> r.id() == current.id()).findFirst().orElse(null);
                    if (newSel != null && !newSel.equals(current)) {
                        seed.selectedProperty().set(newSel);
                        table.getSelectionModel().select(newSel);
                    }
                }
                // For example, a template of "{n} entries" with 42 matching rows gives "42
                // entries".
                String fmt = counterFormat.get();
                counterLabel.setText(fmt.replace("{n}", String.valueOf(total)));
            }
            // The seed is saved only for revision changes, not for session-only changes. The save
            // runs even when no database is present.
            if (revisionChanged) seed.save(getProject().getSettingDb());
        });
    }

    /** Load rows from DB into the cached list and update counter. */
    private void reloadRows() {
        // Does the same reload as onRefresh's deferred block, but on the calling thread, with no
        // change check and no seed save; it returns at once without a database.
        RenderLogDb db = getProject().getRenderLogDb();
        if (db == null) return;
        var query = new RenderLogQuery(seed.statusFilterProperty().get(),
                seed.sourceFilterProperty().get(), seed.indicatorTypeFilterProperty().get(),
                seed.searchTextProperty().get());
        var rows = db.queryRows(query, seed.pageIndexProperty().get() * PAGE_SIZE);
        var total = db.countRows(query);
        PreviewRequest current = seed.selectedProperty().get();
        items.setAll(rows);
        if (current != null) {
            PreviewRequest newSel = rows.stream().filter(r -> r.id() == current.id()).findFirst().orElse(null);
            if (newSel != null && !newSel.equals(current)) {
                seed.selectedProperty().set(newSel);
                table.getSelectionModel().select(newSel);
            }
        }
        String fmt = counterFormat.get();
        counterLabel.setText(fmt.replace("{n}", String.valueOf(total)));
    }

    private void onPageChanged(long newPage) {
        // The argument is not read: bumping the revision makes the next onRefresh reload, and the
        // page index is taken from the seed then.
        seed.incrementRevision();
    }

    // ================================================================
    //  Helpers
    // ================================================================

    private static Background createCheckerBackground() {
        // A 16 by 16 image of four 8 by 8 squares, tiled over the pane by the REPEAT settings
        // below.
        var chk = new javafx.scene.image.WritableImage(16, 16);
        var pw = chk.getPixelWriter();
        Color c1 = Color.web("#2A2D33");
        Color c2 = Color.web("#3A3D44");
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // x/8 and y/8 give the quadrant; an even sum picks c2. So pixel (3,3) gives 0+0
                // and takes c2, (10,3) gives 1+0 and takes c1, and (10,10) gives 2 and takes c2.
                pw.setColor(x, y, ((x / 8 + y / 8) % 2 == 0) ? c2 : c1);
            }
        }
        // Repeating in both directions fills any pane size with the checker pattern.
        BackgroundImage bi = new BackgroundImage(chk,
                javafx.scene.layout.BackgroundRepeat.REPEAT,
                javafx.scene.layout.BackgroundRepeat.REPEAT,
                javafx.scene.layout.BackgroundPosition.DEFAULT,
                javafx.scene.layout.BackgroundSize.DEFAULT);
        return new Background(bi);
    }

    private void updateDateFormat() {
        // The H12 setting uses a 12-hour clock with an AM/PM marker; any other setting uses the
        // 24-hour pattern.
        var fmt = UnitsPreferences.timeProperty().get() == com.dradara.units.duration.TimeSystem.H12
                ? "yyyy-MM-dd hh:mm:ss a" : "yyyy-MM-dd HH:mm:ss";
        dateFormat = new java.text.SimpleDateFormat(fmt);
    }

    private String lookupProjectTitle(long nodeId) {
        try {
            // Any exception from the lookup is swallowed, so a broken or missing node never stops
            // a cell or the detail panel from rendering.
            SourceNode node = getProject().getChildById(nodeId);
            if (node != null) return node.getTitle();
        } catch (Exception ignored) {}
        // Fallback when the lookup finds no node or fails: node id 17 gives "#17".
        return "#" + nodeId;
    }

    private String describeEntry(PreviewRequest r) {
        // A null hash marks the whole-mixel case and skips the layer naming below.
        if (r.hash() == null) return wholeMixelText.get();
        String layerName = r.title();
        if (layerName == null || layerName.isEmpty()) {
            String device = r.deviceName();
            // At most six characters of the hash are kept, so a hash of "a1b2c3d4" with no title
            // and an empty device name gives "? #a1b2c3".
            String shortHash = r.hash().substring(0, Math.min(6, r.hash().length()));
            layerName = device != null && !device.isEmpty() ? device : "?";
            layerName += " #" + shortHash;
        }
        return layerName;
    }

    /**
     * Same symbol mapping as the status column; anything else gives an empty string.
     */
    private static String statusSymbol(PreviewRequest.RenderStatus st) {
        if (st == PreviewRequest.RenderStatus.SUCCESS) return "✓";
        if (st == PreviewRequest.RenderStatus.RUNNING) return "⟳";
        if (st == PreviewRequest.RenderStatus.FAILED) return "✗";
        if (st == PreviewRequest.RenderStatus.CANCELLED) return "⊘";
        return "";
    }

    private String statusLabel(PreviewRequest.RenderStatus st) {
        // Null is the "all statuses" choice from the filter box; each other status maps to its
        // localized text read at call time.
        if (st == null) return allStatusText.get();
        if (st == PreviewRequest.RenderStatus.RUNNING) return runningText.get();
        if (st == PreviewRequest.RenderStatus.SUCCESS) return successText.get();
        if (st == PreviewRequest.RenderStatus.FAILED) return failedText.get();
        if (st == PreviewRequest.RenderStatus.CANCELLED) return cancelledText.get();
        return "";
    }

    private static String formatNumber(double value) {
        // Whole values print without decimals, e.g. 25.0 gives "25"; others are formatted to two
        // places, e.g. 23.976 gives "23.98".
        if (value == Math.floor(value)) {
            return String.valueOf((int) value);
        }
        return String.format("%.2f", value);
    }

    private static String formatDuration(long ms) {
        if (ms <= 0) return "—";
        // The same conversion as the duration column: 59999 ms gives "00:00:59", since the
        // leftover milliseconds are dropped.
        long totalSec = ms / 1000;
        long h = totalSec / 3600;
        long m = (totalSec % 3600) / 60;
        long s = totalSec % 60;
        return String.format("%02d:%02d:%02d", h, m, s);
    }

    private static String formatSize(long bytes) {
        // Each unit uses integer division, so 1536 bytes shows as "1 KB" and 5,000,000 bytes as "4
        // MB".
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return bytes / 1024 + " KB";
        // The limits are int products, and 1024 cubed still fits in an int. From that point on the
        // GB branch uses floating point, so 3221225472 bytes shows as "3.0 GB".
        if (bytes < 1024 * 1024 * 1024) return bytes / (1024 * 1024) + " MB";
        return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }

    // ================================================================
    //  Accessors
    // ================================================================

    @Override
    public BorderPane getPane() { return root; }

    @Override
    public String getPageName() { return PAGE_NAME; }

    @Override
    public String getPageId() { return PAGE_ID; }

    @Override
    public ReadOnlyStringProperty titleProperty() { return titleValue; }

    /**
     * Exposes the seed, the state object that all filter, selection and revision changes pass
     * through.
     */
    public RenderLogSeed getState() { return seed; }

    /** Shows the localized label of a status filter value; {@code null} stands for all statuses. */
    private static final class StatusConverter extends StringConverter<PreviewRequest.RenderStatus> {

        /**
         * The nested class is static, so it keeps a page reference to call the instance method
         * statusLabel.
         */
        private final RenderLogPage page;

        StatusConverter(RenderLogPage page) {
            this.page = page;
        }

        @Override
        public String toString(PreviewRequest.RenderStatus status) {
            // Called by the ChoiceBox for each item it displays, including the null "all" entry.
            return page.statusLabel(status);
        }

        @Override
        public PreviewRequest.RenderStatus fromString(String text) {
            // The ChoiceBox offers no text entry, so nothing needs parsing back; this always
            // returns null.
            return null;
        }
    }
}

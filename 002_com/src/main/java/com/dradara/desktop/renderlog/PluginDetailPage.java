/*
 * Shows one plugin's details as a JavaFX page. A header holds a back button, a title and a phase
 * pill. Below it, a key/value grid and an indicators table sit on the left, with action buttons,
 * the load time and the last error on the right. The constructor builds the node tree once and
 * fills it through refresh2. After that, onRefresh looks the plugin up by uid, compares the sum of
 * the plugin and registry session counters with the last sum it saw, and schedules refresh2 on the
 * FX thread only when that sum changed. Each button looks the plugin up again when clicked and
 * passes it to PluginCommands.
 */
package com.dradara.desktop.renderlog;

import com.dradara.plugin.indicator.IndicatorWrap;
import com.dradara.plugin.indicator.PluginRegistry;
import com.dradara.plugin.indicator.PluginWrap;
import com.dradara.desktop.plugin.PluginCommands;
import com.dradara.desktop.app.IdentifiedPage;
import com.dradara.desktop.app.PlainPage;
import com.dradara.sdk.IIndicator;
import com.dradara.sdk.IPlagin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Detailed view for a single plugin: a metadata grid (uid, version, jar,
 * size, modified, db version, locales, tags, indicator count), the
 * indicators table, and a section of lifecycle actions with the load time
 * and the last error.
 *
 * <p>Reads the {@link PluginWrap} for the uid from the {@link PluginRegistry}
 * on every {@link #onRefresh()}. When the plugin is not found, the page
 * leaves its current contents unchanged.
 */
public final class PluginDetailPage extends PlainPage<BorderPane> implements IdentifiedPage<BorderPane> {

    // ── Page identity ─────────────────────────────────────────────────────
    public static final String PAGE_KEY = "PluginDetail";
    /**
     * Each key constant is paired with a property obtained through localizedProperty, and controls
     * bind their text to these properties instead of setting it once. This template is expected to
     * contain the {uid} placeholder that the constructor's title binding replaces.
     */
    public static final String TITLE_TEMPLATE_KEY = "PluginDetail.title.template";
    private final ReadOnlyStringProperty titleTemplate = localizedProperty(TITLE_TEMPLATE_KEY);

    // ── Chrome ────────────────────────────────────────────────────────────
    public static final String BACK_KEY = "PluginDetail.back";
    private final ReadOnlyStringProperty backText = localizedProperty(BACK_KEY);

    // ── Section titles ────────────────────────────────────────────────────
    public static final String SEC_GENERAL_KEY = "PluginDetail.sec.general";
    private final ReadOnlyStringProperty secGeneral = localizedProperty(SEC_GENERAL_KEY);
    public static final String SEC_INDICATORS_KEY = "PluginDetail.sec.indicators";
    private final ReadOnlyStringProperty secIndicators = localizedProperty(SEC_INDICATORS_KEY);
    public static final String SEC_ACTIONS_KEY = "PluginDetail.sec.actions";
    private final ReadOnlyStringProperty secActions = localizedProperty(SEC_ACTIONS_KEY);
    public static final String SEC_ACTIVITY_KEY = "PluginDetail.sec.activity";
    private final ReadOnlyStringProperty secActivity = localizedProperty(SEC_ACTIVITY_KEY);
    public static final String SEC_ERROR_KEY = "PluginDetail.sec.error";
    private final ReadOnlyStringProperty secError = localizedProperty(SEC_ERROR_KEY);

    // ── Field rows ───────────────────────────────────────────────────────
    public static final String LBL_UID_KEY = "PluginDetail.lbl.uid";
    private final ReadOnlyStringProperty lblUid = localizedProperty(LBL_UID_KEY);
    public static final String LBL_VERSION_KEY = "PluginDetail.lbl.version";
    private final ReadOnlyStringProperty lblVersion = localizedProperty(LBL_VERSION_KEY);
    public static final String LBL_JAR_KEY = "PluginDetail.lbl.jar";
    private final ReadOnlyStringProperty lblJar = localizedProperty(LBL_JAR_KEY);
    public static final String LBL_SIZE_KEY = "PluginDetail.lbl.size";
    private final ReadOnlyStringProperty lblSize = localizedProperty(LBL_SIZE_KEY);
    public static final String LBL_MTIME_KEY = "PluginDetail.lbl.mtime";
    private final ReadOnlyStringProperty lblMtime = localizedProperty(LBL_MTIME_KEY);
    public static final String LBL_DBVERSION_KEY = "PluginDetail.lbl.dbversion";
    private final ReadOnlyStringProperty lblDbVersion = localizedProperty(LBL_DBVERSION_KEY);
    public static final String LBL_LOCALES_KEY = "PluginDetail.lbl.locales";
    private final ReadOnlyStringProperty lblLocales = localizedProperty(LBL_LOCALES_KEY);
    public static final String LBL_TAGS_KEY = "PluginDetail.lbl.tags";
    private final ReadOnlyStringProperty lblTags = localizedProperty(LBL_TAGS_KEY);
    public static final String LBL_LOADED_AT_KEY = "PluginDetail.lbl.loadedAt";
    private final ReadOnlyStringProperty lblLoadedAt = localizedProperty(LBL_LOADED_AT_KEY);
    public static final String LBL_INDICATORS_COUNT_KEY = "PluginDetail.lbl.indicatorsCount";
    private final ReadOnlyStringProperty lblIndicatorsCount = localizedProperty(LBL_INDICATORS_COUNT_KEY);

    // ── Action buttons ───────────────────────────────────────────────────
    public static final String BTN_RELOAD_KEY = "PluginDetail.btn.reload";
    private final ReadOnlyStringProperty btnReload = localizedProperty(BTN_RELOAD_KEY);
    public static final String BTN_DISABLE_KEY = "PluginDetail.btn.disable";
    private final ReadOnlyStringProperty btnDisable = localizedProperty(BTN_DISABLE_KEY);
    public static final String BTN_ENABLE_KEY = "PluginDetail.btn.enable";
    private final ReadOnlyStringProperty btnEnable = localizedProperty(BTN_ENABLE_KEY);
    public static final String BTN_FOLDER_KEY = "PluginDetail.btn.folder";
    private final ReadOnlyStringProperty btnFolder = localizedProperty(BTN_FOLDER_KEY);

    // ── Misc ─────────────────────────────────────────────────────────────
    public static final String NO_ERROR_KEY = "PluginDetail.noError";
    private final ReadOnlyStringProperty noError = localizedProperty(NO_ERROR_KEY);

    // ── Table column captions ────────────────────────────────────────────
    public static final String IND_NAME_KEY = "PluginDetail.ind.name";
    private final ReadOnlyStringProperty indName = localizedProperty(IND_NAME_KEY);
    public static final String IND_CLASS_KEY = "PluginDetail.ind.class";
    private final ReadOnlyStringProperty indClass = localizedProperty(IND_CLASS_KEY);
    public static final String IND_UID_KEY = "PluginDetail.ind.uid";
    private final ReadOnlyStringProperty indUid = localizedProperty(IND_UID_KEY);

    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Queried through findEntry on every refresh and every button click. No PluginWrap reference
     * is kept between calls.
     */
    private final PluginRegistry pluginManager;
    /**
     * Serves as the registry lookup key, the page id and the value substituted into the title.
     */
    private final String uid;
    private final BorderPane root;
    /**
     * Bound in the constructor, so it is recomputed whenever the title template property changes.
     */
    private final SimpleStringProperty title = new SimpleStringProperty();

    // ── Header status ────────────────────────────────────────────────────
    private final Label phaseLabel = new Label();

    // ── General section labels ───────────────────────────────────────────
    private final Label uidLabel = new Label();
    private final Label versionLabel = new Label();
    private final Label jarLabel = new Label();
    private final Label sizeLabel = new Label();
    private final Label mtimeLabel = new Label();
    private final Label dbVersionLabel = new Label();
    private final Label localesLabel = new Label();
    private final Label tagsLabel = new Label();
    private final Label loadedAtLabel = new Label();
    private final Label indicatorsCountLabel = new Label();
    private final TextArea errorArea = new TextArea();

    // ── Action buttons ───────────────────────────────────────────────────
    private final Button reloadButton = new Button();
    private final Button toggleButton = new Button();
    private final Button folderButton = new Button();

    // ── Indicators table ─────────────────────────────────────────────────
    private final ObservableList<IndicatorWrap> indicatorRows = FXCollections.observableArrayList();
    private final TableView<IndicatorWrap> indicatorTable;

    /**
     * Holds the session sum that the last accepted onRefresh saw. It starts at Long.MIN_VALUE, so
     * the first onRefresh that finds the plugin schedules a rebuild unless the sum happens to
     * equal that value.
     */
    private long lastSession = Long.MIN_VALUE;

    /**
     * Builds every node before calling refresh2, so all labels and buttons exist when refresh2
     * writes to them.
     */
    public PluginDetailPage(PluginRegistry pm, String uid) {
        this.pluginManager = pm;
        this.uid = uid;
        // With uid "abc" and a template such as "Plugin {uid}", the title becomes "Plugin abc".
        // Listing titleTemplate as a dependency makes the binding re-evaluate when the template
        // text changes.
        this.title.bind(Bindings.createStringBinding(
                () -> titleTemplate.get().replace("{uid}", this.uid),
                titleTemplate));

        // Must run before buildContent, because buildGeneralSection places indicatorTable into its
        // VBox and the final field would still be null otherwise.
        indicatorTable = buildIndicatorTable();

        root = new BorderPane();
        root.setTop(buildHeader());
        ScrollPane scroll = new ScrollPane(buildContent());
        scroll.setFitToWidth(true);
        // Horizontal scrolling is turned off and the content fits the viewport width, so the wide
        // left column grows and shrinks with the window instead of scrolling.
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        root.setCenter(scroll);

        // Runs directly rather than through Platform.runLater, so the page is filled as soon as it
        // is constructed. lastSession is not updated here, so the next onRefresh fills it again.
        refresh2();
    }

    private Node buildHeader() {
        Button back = new Button();
        back.textProperty().bind(backText);
        back.setOnAction(e -> getDradara().getTabPaneManager().getTabPaneSeed().goBack());

        Label titleLabel = new Label();
        titleLabel.textProperty().bind(title);
        titleLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold;");

        // Sets only the pill shape. refresh2 replaces the whole style string and appends this
        // padding and radius again.
        phaseLabel.setStyle("-fx-padding: 4 12 4 12; -fx-background-radius: 12;");

        HBox row = new HBox(12, titleLabel, phaseLabel);
        row.setAlignment(Pos.CENTER_LEFT);

        VBox header = new VBox(8, back, row);
        header.setPadding(new Insets(12, 16, 12, 16));
        header.setStyle("-fx-border-color: derive(-fx-base, -10%); -fx-border-width: 0 0 1 0;");
        return header;
    }

    /**
     * The left column takes all extra width through Hgrow. The right column keeps its fixed
     * preferred width of 360.
     */
    private Node buildContent() {
        VBox left = buildGeneralSection();
        VBox right = buildActionsSection();
        HBox.setHgrow(left, Priority.ALWAYS);
        HBox row = new HBox(24, left, right);
        row.setPadding(new Insets(16));
        return row;
    }

    /**
     * Grid rows are numbered 0 to 8 explicitly, so inserting a field means shifting the later row
     * indices.
     */
    private VBox buildGeneralSection() {
        Label gen = createCaptionLabel(secGeneral);

        GridPane kv = new GridPane();
        kv.setHgap(16);
        kv.setVgap(8);
        addGridRow(kv, 0, lblUid, uidLabel);
        addGridRow(kv, 1, lblVersion, versionLabel);
        addGridRow(kv, 2, lblJar, jarLabel);
        addGridRow(kv, 3, lblSize, sizeLabel);
        addGridRow(kv, 4, lblMtime, mtimeLabel);
        addGridRow(kv, 5, lblDbVersion, dbVersionLabel);
        addGridRow(kv, 6, lblLocales, localesLabel);
        addGridRow(kv, 7, lblTags, tagsLabel);
        addGridRow(kv, 8, lblIndicatorsCount, indicatorsCountLabel);

        Label indLabel = createCaptionLabel(secIndicators);

        VBox col = new VBox(8, gen, kv, indLabel, indicatorTable);
        col.setMinWidth(560);
        // Lets the indicators table take the leftover vertical space in the column.
        VBox.setVgrow(indicatorTable, Priority.ALWAYS);
        return col;
    }

    /**
     * Each handler looks the plugin up at click time and does nothing if the registry no longer
     * has it. The toggle button's text is left unbound here because refresh2 binds it according to
     * the phase.
     */
    private VBox buildActionsSection() {
        Label actions = createCaptionLabel(secActions);
        reloadButton.textProperty().bind(btnReload);
        reloadButton.setMaxWidth(Double.MAX_VALUE);
        reloadButton.setOnAction(e -> {
            var w = findEntry();
            if (w != null) PluginCommands.reload(getDradara(), w);
        });
        toggleButton.setMaxWidth(Double.MAX_VALUE);
        toggleButton.setOnAction(e -> {
            var w = findEntry();
            if (w != null) {
                getDradara();
                PluginCommands.togglePlugin(w);
            }
        });
        folderButton.textProperty().bind(btnFolder);
        folderButton.setMaxWidth(Double.MAX_VALUE);
        folderButton.setOnAction(e -> {
            var w = findEntry();
            if (w != null) PluginCommands.openPluginFolder(w);
        });
        VBox actionsBox = new VBox(8, reloadButton, toggleButton, folderButton);

        Label activity = createCaptionLabel(secActivity);
        GridPane kv = new GridPane();
        kv.setHgap(12);
        kv.setVgap(8);
        // A single-row grid. Its column constraints come from the first addGridRow call, as with
        // the general grid.
        addGridRow(kv, 0, lblLoadedAt, loadedAtLabel);

        Label errLabel = createCaptionLabel(secError);
        // Read-only and wrapped, so long error texts stay inside the five-row area.
        errorArea.setEditable(false);
        errorArea.setWrapText(true);
        errorArea.setPrefRowCount(5);

        VBox col = new VBox(8, actions, actionsBox, activity, kv, errLabel, errorArea);
        col.setMinWidth(360);
        col.setPrefWidth(360);
        return col;
    }

    /**
     * Rows come from indicatorRows, which refresh2 replaces as a whole. The last column absorbs
     * width changes under the flex-last-column policy.
     */
    private TableView<IndicatorWrap> buildIndicatorTable() {
        TableView<IndicatorWrap> t = new TableView<>(indicatorRows);
        t.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        TableColumn<IndicatorWrap, String> colName = new TableColumn<>();
        colName.textProperty().bind(indName);
        // A null indicator shows an empty cell instead of failing, and the same applies to the
        // class column below.
        colName.setCellValueFactory(cd -> {
            IIndicator ind = cd.getValue().getIndicator();
            return new SimpleStringProperty(ind == null ? "" : ind.getName());
        });
        colName.setMinWidth(160);

        TableColumn<IndicatorWrap, String> colClass = new TableColumn<>();
        colClass.textProperty().bind(indClass);
        colClass.setCellValueFactory(cd -> {
            IIndicator ind = cd.getValue().getIndicator();
            // Shows the runtime class of the indicator instance, not a declared type.
            return new SimpleStringProperty(ind == null ? "" : ind.getClass().getName());
        });
        colClass.setMinWidth(280);

        TableColumn<IndicatorWrap, String> colUid = new TableColumn<>();
        colUid.textProperty().bind(indUid);
        colUid.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getUID()));
        colUid.setMinWidth(200);

        t.getColumns().addAll(colName, colClass, colUid);
        t.setPrefHeight(220);
        return t;
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private static Label createCaptionLabel(ReadOnlyStringProperty captionText) {
        // Shared styling for section captions. The text stays bound to the given localized
        // property.
        Label l = new Label();
        l.textProperty().bind(captionText);
        l.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: -fx-text-base-color; -fx-opacity: 0.7;");
        return l;
    }

    /**
     * Places a caption label in column 0 and the value label in column 1 of the given row. The
     * value wraps and may widen to fill its cell.
     */
    private static void addGridRow(GridPane grid, int row, ReadOnlyStringProperty keyText, Label value) {
        Label key = new Label();
        key.textProperty().bind(keyText);
        key.setStyle("-fx-opacity: 0.65;");
        value.setWrapText(true);
        value.setMaxWidth(Double.MAX_VALUE);
        grid.add(key, 0, row);
        grid.add(value, 1, row);
        ColumnConstraints c0 = new ColumnConstraints();
        c0.setMinWidth(120);
        // Only the first call on a grid adds constraints. Column 0 gets a minimum width of 120 and
        // column 1 grows. For the general grid, row 0 installs them and rows 1 to 8 leave them
        // alone. The c0 built on later calls is discarded.
        if (grid.getColumnConstraints().isEmpty()) {
            grid.getColumnConstraints().add(c0);
            ColumnConstraints c1 = new ColumnConstraints();
            c1.setHgrow(Priority.ALWAYS);
            grid.getColumnConstraints().add(c1);
        }
    }

    /**
     * Returns whatever the registry gives for the uid. Every caller checks for null before use.
     */
    private PluginWrap findEntry() {
        return pluginManager.findByUid(uid);
    }

    @Override
    public final void onRefresh() {
        // The superclass refresh runs first, even when the plugin is missing and the method
        // returns early with the page unchanged.
        super.onRefresh();
        var e = findEntry();
        if (e == null) return;

        // Only rebuild when the plugin or the manager reports a new session.
        long sess = e.getSession() + pluginManager.getSession();
        // For example, plugin session 3 plus registry session 5 gives 8. A second onRefresh with
        // the same counters returns here without scheduling work.
        if (sess == lastSession) return;
        lastSession = sess;

        // Deferred to the FX application thread, since refresh2 mutates scene-graph nodes.
        // refresh2 looks the plugin up again because it may have been removed by the time the task
        // runs.
        Platform.runLater(this::refresh2);
    }

    /**
     * Overwrites every value label, the pill, the error text, the button captions and enabled
     * states, and the table rows from the current PluginWrap. Nothing is cleared when the plugin
     * is missing.
     */
    private void refresh2() {
        var e = findEntry();
        if (e == null) return;
        IPlagin plugin = e.getPlagin();

        // Null uid and version become empty text, while other missing values below use a dash.
        uidLabel.setText(plugin.getUID() == null ? "" : plugin.getUID());
        versionLabel.setText(plugin.getVersion() == null ? "" : plugin.getVersion());

        Path jar = e.getJarPath();
        jarLabel.setText(jar == null ? "—" : jar.toString());
        // Size and modification time are read from the file system, each in its own try block. If
        // one read fails, only its label shows a dash and the other can still succeed.
        if (jar != null) {
            try {
                long size = Files.size(jar);
                sizeLabel.setText(formatSize(size));
            } catch (IOException ex) {
                sizeLabel.setText("—");
            }
            try {
                long t = Files.getLastModifiedTime(jar).toMillis();
                mtimeLabel.setText(DATE_FORMAT.format(new Date(t)));
            } catch (IOException ex) {
                mtimeLabel.setText("—");
            }
        } else {
            sizeLabel.setText("—");
            mtimeLabel.setText("—");
        }

        int dbv = plugin.getDbVersion();
        // A database version of 0 shows a dash. Version 3 shows "v3".
        dbVersionLabel.setText(dbv == 0 ? "—" : "v" + dbv);

        String[] locales = plugin.defineAdditionLocales();
        // A null or empty array shows "default". An array {"en", "de"} shows "en, de".
        if (locales == null || locales.length == 0) {
            localesLabel.setText("default");
        } else {
            localesLabel.setText(String.join(", ", (CharSequence[]) locales));
        }

        String tags = plugin.getTags();
        tagsLabel.setText(tags == null || tags.isEmpty() ? "—" : tags);

        long loadedAt = e.getLoadedAtMs();
        // A load time of zero or less means it is unknown and shows a dash.
        loadedAtLabel.setText(loadedAt > 0 ? DATE_FORMAT.format(new Date(loadedAt)) : "—");
        indicatorsCountLabel.setText(String.valueOf(e.getIndicatorCount()));

        // Header pill.
        var phase = e.getPhase();
        phaseLabel.setText(createMenuItem(phase));
        // setStyle replaces the entire inline style, so the padding and radius from buildHeader
        // are appended again to keep the pill shape.
        phaseLabel.setStyle(phaseStyle(phase) + "-fx-padding: 4 12 4 12; -fx-background-radius: 12;");

        String err = e.getLastError();
        if (err == null || err.isEmpty()) {
            // Reads the localized text once with get(), so a locale change is reflected only on
            // the next refresh2.
            errorArea.setText(noError.get());
        } else {
            errorArea.setText(err);
        }

        toggleButton.textProperty().unbind();
        // A disabled plugin offers the enable caption and any other phase offers the disable
        // caption. The binding keeps whichever caption is chosen localized.
        if (phase == PluginWrap.Phase.DISABLED) {
            toggleButton.textProperty().bind(btnEnable);
        } else {
            toggleButton.textProperty().bind(btnDisable);
        }
        // Reload is blocked while a reload is running or when there is no jar path. The folder
        // button needs a jar path only.
        reloadButton.setDisable(phase == PluginWrap.Phase.RELOADING || jar == null);
        folderButton.setDisable(jar == null);

        List<IndicatorWrap> rows = new ArrayList<>();
        // Copies the wrap's iterated indicators into a list, so setAll replaces the table contents
        // in a single change.
        for (IndicatorWrap w : e) rows.add(w);
        indicatorRows.setAll(rows);
    }

    /**
     * Maps each of the six phases to a fixed caption that does not go through the localized
     * properties. The switch has no default, so a new Phase constant needs a case here and in
     * phaseStyle.
     */
    private static String createMenuItem(PluginWrap.Phase p) {
        return switch (p) {
            case ACTIVE -> "активен";
            case LOADING -> "загрузка…";
            case RELOADING -> "перезагрузка…";
            case DISABLED -> "отключён";
            case FAILED -> "ошибка";
            case DISCOVERED -> "обнаружен";
        };
    }

    /**
     * Active, failed and loading or reloading phases get a colored text and tinted background.
     * Disabled and discovered phases are only dimmed to 0.6 opacity.
     */
    private static String phaseStyle(PluginWrap.Phase p) {
        return switch (p) {
            case ACTIVE -> "-fx-text-fill: #79D0A3; -fx-background-color: rgba(121,208,163,0.15);";
            case FAILED -> "-fx-text-fill: #E55960; -fx-background-color: rgba(229,89,96,0.15);";
            case LOADING, RELOADING -> "-fx-text-fill: #6EA8FF; -fx-background-color: rgba(110,168,255,0.15);";
            case DISABLED, DISCOVERED -> "-fx-text-fill: -fx-text-base-color; -fx-opacity: 0.6;";
        };
    }

    /**
     * Uses binary units with one decimal in the default locale. 500 gives "500 B", 1536 gives "1.5
     * KB" and 3145728 gives "3.0 MB".
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024));
    }

    // ── PlainPage contract ───────────────────────────────────────────────
    @Override
    public BorderPane getPane() { return root; }
    /**
     * The page id is the plugin uid, so detail pages for different plugins get different ids while
     * sharing the name PAGE_KEY.
     */
    @Override
    public String getPageId() { return uid; }
    @Override
    public String getPageName() { return PAGE_KEY; }
    @Override
    public ReadOnlyStringProperty titleProperty() { return title; }

    /**
     * Returns the plugin uid this page was opened for.
     */
    public final String getUid() { return uid; }
}

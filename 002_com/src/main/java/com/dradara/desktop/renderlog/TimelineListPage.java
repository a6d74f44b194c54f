/*
 * Shows a project's timelines as a table with a search field, a refresh button, a result counter
 * and a details panel for the selected row. The constructor builds the whole view and wires two
 * flows: table selection goes into the persisted TimelineListState, and changes to that state fill
 * the detail labels. Reloading is driven by a revision counter. Actions, the time-format
 * preference and the refresh button bump it, and onRefresh reloads rows only when the revision or
 * the timeline database session differs from the last values it saw.
 */
package com.dradara.desktop.renderlog;

import com.dradara.project.Project;
import com.dradara.sensor.db.TimelineDatabase;
import com.dradara.engine.project.timeline.TimelineItem;
import com.dradara.desktop.settings.UnitsPreferences;
import com.dradara.units.duration.TimeSystem;

import java.text.SimpleDateFormat;
import java.util.Date;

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
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import com.dradara.desktop.app.IdentifiedPage;
import com.dradara.desktop.app.ProjectBoundPage;

/**
 * One page per project, served under a single fixed page id. It keeps its list, search and
 * selection state in listState, and its row actions in a TimelineActions built for the same
 * project.
 */
public final class TimelineListPage extends ProjectBoundPage<BorderPane>
    implements IdentifiedPage<BorderPane> {

  /** Fixed page name. */
  public static final String PAGE_NAME = "TimelineListSeed";
  /** Singleton page id. */
  public static final String PAGE_ID = "singleton";

  /**
   * Rows fetched per reload. onRefresh passes page index times this value to findTimelines, so
   * page 0 gives 0 and page 2 gives 1000.
   */
  private static final int PAGE_SIZE = 500;

  /** Page title localization key. */
  public static final String TITLE_KEY = "TimelineListSeed.title";
  /** Search label localization key. */
  public static final String SEARCH_KEY = "TimelineListSeed.toolbar.search";
  /** Search placeholder localization key. */
  public static final String SEARCH_PLACEHOLDER_KEY = "TimelineListSeed.toolbar.searchPlaceholder";
  /** Refresh button localization key. */
  public static final String REFRESH_KEY = "TimelineListSeed.toolbar.refresh";
  /** Create hint localization key. */
  public static final String CREATE_HINT_KEY = "TimelineListSeed.toolbar.createHint";
  /** Counter template localization key. */
  public static final String COUNTER_KEY = "TimelineListSeed.toolbar.counter";
  /** Name column localization key. */
  public static final String COLUMN_NAME_KEY = "TimelineListSeed.column.name";
  /** Start column localization key. */
  public static final String COLUMN_START_KEY = "TimelineListSeed.column.start";
  /** Duration column localization key. */
  public static final String COLUMN_DURATION_KEY = "TimelineListSeed.column.duration";
  /** Items column localization key. */
  public static final String COLUMN_ITEMS_KEY = "TimelineListSeed.column.items";
  /** Created column localization key. */
  public static final String COLUMN_CREATED_KEY = "TimelineListSeed.column.created";
  /** Updated column localization key. */
  public static final String COLUMN_UPDATED_KEY = "TimelineListSeed.column.updated";
  /** Details title localization key. */
  public static final String DETAILS_TITLE_KEY = "TimelineListSeed.details.title";
  /** Details output localization key. */
  public static final String DETAILS_OUTPUT_KEY = "TimelineListSeed.details.output";
  /** Details start localization key. */
  public static final String DETAILS_START_KEY = "TimelineListSeed.details.start";
  /** Details duration localization key. */
  public static final String DETAILS_DURATION_KEY = "TimelineListSeed.details.duration";
  /** Details canvas localization key. */
  public static final String DETAILS_CANVAS_KEY = "TimelineListSeed.details.canvas";
  /** Details items localization key. */
  public static final String DETAILS_ITEMS_KEY = "TimelineListSeed.details.items";
  /** Details created localization key. */
  public static final String DETAILS_CREATED_KEY = "TimelineListSeed.details.created";
  /** Details updated localization key. */
  public static final String DETAILS_UPDATED_KEY = "TimelineListSeed.details.updated";
  /** Details notes localization key. */
  public static final String DETAILS_NOTES_KEY = "TimelineListSeed.details.notes";
  /** Details empty notes localization key. */
  public static final String DETAILS_NO_NOTES_KEY = "TimelineListSeed.details.noNotes";
  /** Status-bar hint localization key. */
  public static final String STATUS_HINT_KEY = "TimelineListSeed.statusBar.hint";

  /**
   * Each text below is a localized property obtained once from the base page. Controls bind to
   * these properties so they follow language changes; the few places that call get() take a
   * one-time snapshot instead.
   */
  private final ReadOnlyStringProperty titleText = localizedProperty(TITLE_KEY);
  private final ReadOnlyStringProperty searchLabelText = localizedProperty(SEARCH_KEY);
  private final ReadOnlyStringProperty searchPlaceholderText =
      localizedProperty(SEARCH_PLACEHOLDER_KEY);
  private final ReadOnlyStringProperty refreshText = localizedProperty(REFRESH_KEY);
  private final ReadOnlyStringProperty createHintText = localizedProperty(CREATE_HINT_KEY);
  private final ReadOnlyStringProperty counterText = localizedProperty(COUNTER_KEY);
  private final ReadOnlyStringProperty nameColumnTitle = localizedProperty(COLUMN_NAME_KEY);
  private final ReadOnlyStringProperty startColumnTitle = localizedProperty(COLUMN_START_KEY);
  private final ReadOnlyStringProperty durationColumnTitle = localizedProperty(COLUMN_DURATION_KEY);
  private final ReadOnlyStringProperty itemsColumnTitle = localizedProperty(COLUMN_ITEMS_KEY);
  private final ReadOnlyStringProperty createdColumnTitle = localizedProperty(COLUMN_CREATED_KEY);
  private final ReadOnlyStringProperty updatedColumnTitle = localizedProperty(COLUMN_UPDATED_KEY);
  private final ReadOnlyStringProperty detailsTitleText = localizedProperty(DETAILS_TITLE_KEY);
  private final ReadOnlyStringProperty outputText = localizedProperty(DETAILS_OUTPUT_KEY);
  private final ReadOnlyStringProperty startText = localizedProperty(DETAILS_START_KEY);
  private final ReadOnlyStringProperty durationText = localizedProperty(DETAILS_DURATION_KEY);
  private final ReadOnlyStringProperty canvasText = localizedProperty(DETAILS_CANVAS_KEY);
  private final ReadOnlyStringProperty itemsText = localizedProperty(DETAILS_ITEMS_KEY);
  private final ReadOnlyStringProperty createdText = localizedProperty(DETAILS_CREATED_KEY);
  private final ReadOnlyStringProperty updatedText = localizedProperty(DETAILS_UPDATED_KEY);
  private final ReadOnlyStringProperty notesText = localizedProperty(DETAILS_NOTES_KEY);
  private final ReadOnlyStringProperty noNotesText = localizedProperty(DETAILS_NO_NOTES_KEY);
  private final ReadOnlyStringProperty statusHintText = localizedProperty(STATUS_HINT_KEY);

  /**
   * Loaded from the project's settings database in the constructor, and written back by onRefresh
   * whenever the revision has changed.
   */
  private final TimelineListState listState;
  /**
   * Its callback bumps the list revision, so after any row action the next onRefresh reloads the
   * table.
   */
  private final TimelineActions actions;
  private final BorderPane root;

  /**
   * Assigned near the end of the constructor. It is used inside the deferred reload, which runs
   * after construction has finished.
   */
  private final TableView<TimelineItem> table;
  /**
   * Backing list shared by the table. Each reload replaces its whole contents with setAll rather
   * than patching it.
   */
  private final ObservableList<TimelineItem> items =
      FXCollections.observableArrayList();
  /**
   * Shows the counter template with "{n}" replaced by the total match count from the last reload.
   */
  private final Label counterLabel = new Label();
  /**
   * Shared formatter for the start, created and updated times. updateDateFormat replaces it with a
   * new instance whenever the 12/24-hour preference changes, and it must be set before any cell or
   * detail label formats a date.
   */
  private SimpleDateFormat __sdf;
  /**
   * Revision and database session seen by the last reload. Both start at -1, so the first
   * onRefresh reloads unless the revision is -1 and there is no timeline database, which also
   * yields session -1.
   */
  private long lastVersion = -1;
  private long lastSession = -1;

  /** Creates the page owned by one project. */
  public TimelineListPage(final Project project) {
    super(project);
    // listState must exist before any binding or listener below refers to it.
    listState = TimelineListState.load(project.getSettingDb());
    actions = new TimelineActions(project, v -> listState.bumpRevision());

    // Sets __sdf before the table or details can format dates. The listener rebuilds it when the
    // preference changes and bumps the revision, so onRefresh reloads rows and the cells recompute
    // their date text.
    updateDateFormat();
    UnitsPreferences.timeProperty().addListener((obs, ov, nv) -> {
      updateDateFormat();
      listState.bumpRevision();
    });

    final var searchLabel = new Label();
    searchLabel.textProperty().bind(searchLabelText);

    final var searchField = new TextField();
    searchField.promptTextProperty().bind(searchPlaceholderText);
    searchField.setPrefWidth(280);
    // The search text is stored in listState, so it is saved with the state and read back as the
    // query on each reload.
    searchField.textProperty().bindBidirectional(listState.searchTextProperty());

    final var refreshButton = new Button();
    refreshButton.textProperty().bind(refreshText);
    // A manual refresh only bumps the revision; the actual reload happens in onRefresh.
    refreshButton.setOnAction(e -> {
      listState.bumpRevision();
    });

    final var createHintLabel = new Label();
    createHintLabel.textProperty().bind(createHintText);
    createHintLabel.setStyle("-fx-opacity: 0.7;");

    final var spacer = new Region();
    // The spacer takes all free width, which pushes the counter label to the right edge of the
    // toolbar.
    HBox.setHgrow(spacer, Priority.ALWAYS);

    counterLabel.setStyle("-fx-opacity: 0.7;");

    final var toolbar = new HBox(8, searchLabel, searchField, refreshButton, createHintLabel, spacer, counterLabel);
    toolbar.setAlignment(Pos.CENTER_LEFT);
    toolbar.setPadding(new Insets(8, 12, 8, 12));

    // ── table ───────────────────────────────────────────────────
    final var table = new TableView<TimelineItem>(items);
    // The last column absorbs spare width. Here that is the fixed 36-pixel actions column, whose
    // max width limits how far it can grow.
    table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
    table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

    final var colName = new TableColumn<TimelineItem, String>();
    colName.textProperty().bind(nameColumnTitle);
    colName.setCellValueFactory(cd ->
        new SimpleStringProperty(cd.getValue().getName()));
    colName.setPrefWidth(280);
    colName.setSortable(false);

    final var colStart = new TableColumn<TimelineItem, String>();
    colStart.textProperty().bind(startColumnTitle);
    // Times are epoch milliseconds formatted with the current __sdf. Cells recompute this text
    // when reloaded rows are set into the table.
    colStart.setCellValueFactory(cd ->
        new SimpleStringProperty(__sdf.format(new Date(cd.getValue().getStartTime()))));
    colStart.setPrefWidth(170);
    colStart.setSortable(false);

    final var colDuration = new TableColumn<TimelineItem, String>();
    colDuration.textProperty().bind(durationColumnTitle);
    colDuration.setCellValueFactory(cd ->
        new SimpleStringProperty(formatDuration(cd.getValue().getDuration())));
    colDuration.setPrefWidth(90);
    colDuration.setSortable(false);

    final var colItems = new TableColumn<TimelineItem, String>();
    colItems.textProperty().bind(itemsColumnTitle);
    // Counts items with one database query for every cell value computed. Without a timeline
    // database the count shows as 0.
    colItems.setCellValueFactory(cd -> {
      final var tdb = getProject().getTimelineDb();
      final int count = tdb != null ? tdb.countItems(cd.getValue().getId()) : 0;
      return new SimpleStringProperty(String.valueOf(count));
    });
    colItems.setPrefWidth(70);
    colItems.setSortable(false);

    final var colCreated = new TableColumn<TimelineItem, String>();
    colCreated.textProperty().bind(createdColumnTitle);
    colCreated.setCellValueFactory(cd ->
        new SimpleStringProperty(__sdf.format(new Date(cd.getValue().getCreatedTime()))));
    colCreated.setPrefWidth(150);
    colCreated.setSortable(false);

    final var colUpdated = new TableColumn<TimelineItem, String>();
    colUpdated.textProperty().bind(updatedColumnTitle);
    colUpdated.setCellValueFactory(cd ->
        new SimpleStringProperty(__sdf.format(new Date(cd.getValue().getUpdatedTime()))));
    colUpdated.setPrefWidth(150);
    colUpdated.setSortable(false);

    // A column with no value, used only to hold the per-row menu button. It has fixed width and
    // cannot be resized or sorted.
    final var colActions = new TableColumn<TimelineItem, Void>();
    colActions.setPrefWidth(36);
    colActions.setMinWidth(36);
    colActions.setMaxWidth(36);
    colActions.setResizable(false);
    colActions.setSortable(false);

    table.getColumns().addAll(colName, colStart, colDuration, colItems, colCreated, colUpdated, colActions);

    // Each cell owns one button. Pressing it opens the context menu that the row factory below
    // attaches to the cell's row, anchored under the button.
    colActions.setCellFactory(v -> new TableCell<>() {
      private final Button menuButton = new Button("⋮");

      { /* instance initializer */
        menuButton.getStyleClass().add("button-compact");
        menuButton.setStyle("-fx-background-color: transparent; -fx-padding: 2 6 2 6;");
        menuButton.setOnAction(ev -> {
          final var row = getTableRow();
          if (row == null) return;
          final var ctx = row.getContextMenu();
          // Empty rows have their context menu bound to null, so this check leaves the button
          // inert for them.
          if (ctx != null) {
            ctx.show(menuButton, javafx.geometry.Side.BOTTOM, 0, 0);
          }
        });
      }

      @Override protected void updateItem(Void item, boolean empty) {
        super.updateItem(item, empty);
        // The button appears only when the row holds a timeline; empty rows and rows without an
        // item show no graphic.
        setGraphic(empty || getTableRow() == null
                || getTableRow().getItem() == null ? null : menuButton);
      }
    });

    // Each row gets its own TimelineRowMenu. The supplier row::getItem lets the menu act on
    // whatever timeline the row shows when it is used, since rows are reused as the table scrolls.
    table.setRowFactory(tv -> {
      final var row = new TableRow<TimelineItem>();
      final var rowMenu = new TimelineRowMenu(actions, row::getItem);
      // Empty rows get no context menu, and rows with a timeline get the row's menu.
      row.contextMenuProperty().bind(
          Bindings.when(row.emptyProperty()).then((javafx.scene.control.ContextMenu) null)
              .otherwise(rowMenu.getMenu()));
      row.setOnMouseClicked(e -> {
        // A double-click on a filled row opens that timeline through the actions object.
        if (!row.isEmpty() && e.getClickCount() == 2 && row.getItem() != null) {
          actions.openTimeline(row.getItem());
        }
      });
      return row;
    });

    this.table = table;

    // ── detail panel ────────────────────────────────────────────
    final var detailsTitle = new Label();
    detailsTitle.textProperty().bind(detailsTitleText);
    detailsTitle.setStyle("-fx-font-weight: 600; -fx-opacity: 0.7;");

    final var detUuid = new Label();
    detUuid.setStyle("-fx-font-weight: bold; -fx-font-size: 14;");

    final var detOutput = new Label();
    final var detStart = new Label();
    final var detDuration = new Label();
    final var detCanvas = new Label();
    final var detItems = new Label();
    final var detCreated = new Label();
    final var detUpdated = new Label();
    final var detNotes = new Label();

    final var grid = new GridPane();
    grid.setHgap(12);
    grid.setVgap(6);
    // Four rows of two label/value pairs each. Captions from createValueLabel sit in columns 0 and
    // 2, and their values sit in columns 1 and 3.
    grid.add(createValueLabel(outputText), 0, 0);
    grid.add(detOutput, 1, 0);
    grid.add(createValueLabel(itemsText), 2, 0);
    grid.add(detItems, 3, 0);
    grid.add(createValueLabel(startText), 0, 1);
    grid.add(detStart, 1, 1);
    grid.add(createValueLabel(durationText), 2, 1);
    grid.add(detDuration, 3, 1);
    grid.add(createValueLabel(canvasText), 0, 2);
    grid.add(detCanvas, 1, 2);
    grid.add(createValueLabel(createdText), 2, 2);
    grid.add(detCreated, 3, 2);
    grid.add(createValueLabel(notesText), 0, 3);
    grid.add(detNotes, 1, 3);
    grid.add(createValueLabel(updatedText), 2, 3);
    grid.add(detUpdated, 3, 3);

    final var detailsPanel = new VBox(8, detailsTitle, detUuid, grid);
    detailsPanel.setPadding(new Insets(8, 12, 8, 12));

    // ── status bar ──────────────────────────────────────────────
    final var statusLabel = new Label();
    statusLabel.textProperty().bind(statusHintText);
    statusLabel.setStyle("-fx-opacity: 0.6; -fx-font-size: 11;");
    final var statusBar = new HBox(statusLabel);
    statusBar.setPadding(new Insets(4, 12, 4, 12));

    // ── root layout ─────────────────────────────────────────────
    final var layout = new VBox(toolbar, table, detailsPanel, statusBar);
    // Only the table grows vertically; the toolbar, details panel and status bar keep their
    // preferred heights.
    VBox.setVgrow(table, Priority.ALWAYS);

    root = new BorderPane(layout);

    // selection → details
    table.getSelectionModel().selectedItemProperty().addListener((obs, ov, nv) -> {
      listState.selectedProperty().set(nv);
    });
    listState.selectedProperty().addListener((obs, ov, a) -> {
      // A null selection clears every detail label.
      if (a == null) {
        detUuid.setText("");
        detOutput.setText("");
        detStart.setText("");
        detDuration.setText("");
        detCanvas.setText("");
        detItems.setText("");
        detCreated.setText("");
        detUpdated.setText("");
        detNotes.setText("");
      } else {
        detUuid.setText(a.getName());
        // A missing export path shows as an em dash.
        detOutput.setText(a.getExportPath() != null ? a.getExportPath() : "—");
        detStart.setText(__sdf.format(new Date(a.getStartTime())));
        detDuration.setText(formatDuration(a.getDuration()));
        // Canvas size is shown as width × height, for example 1920 × 1080.
        detCanvas.setText(a.getWidth() + " × " + a.getHeight());
        final var tdb = getProject().getTimelineDb();
        // Same per-item count query as the items column, with 0 when there is no database.
        final int count = tdb != null ? tdb.countItems(a.getId()) : 0;
        detItems.setText(String.valueOf(count));
        detCreated.setText(__sdf.format(new Date(a.getCreatedTime())));
        detUpdated.setText(__sdf.format(new Date(a.getUpdatedTime())));
        // Null or blank notes show the localized no-notes text. That text is read once here, so a
        // language change shows only after the selection changes.
        detNotes.setText(a.getNotes() != null && !a.getNotes().isBlank() ? a.getNotes() : noNotesText.get());
      }
    });

    // ── load initial data ───────────────────────────────────────
    onRefresh();
  }

  /**
   * Builds the same toolbar as the constructor, reusing the shared counterLabel and the same
   * listState search binding.
   */
  private Node createToolbar() {
    final var searchLabel = new Label();
    searchLabel.textProperty().bind(searchLabelText);

    final var searchField = new TextField();
    searchField.promptTextProperty().bind(searchPlaceholderText);
    searchField.setPrefWidth(280);
    searchField.textProperty().bindBidirectional(listState.searchTextProperty());

    final var refreshButton = new Button();
    refreshButton.textProperty().bind(refreshText);
    refreshButton.setOnAction(e -> {
      listState.bumpRevision();
    });

    final var createHintLabel = new Label();
    createHintLabel.textProperty().bind(createHintText);
    createHintLabel.setStyle("-fx-opacity: 0.7;");

    final var spacer = new Region();
    HBox.setHgrow(spacer, Priority.ALWAYS);

    counterLabel.setStyle("-fx-opacity: 0.7;");

    final var toolbar = new HBox(8, searchLabel, searchField, refreshButton, createHintLabel, spacer, counterLabel);
    toolbar.setAlignment(Pos.CENTER_LEFT);
    toolbar.setPadding(new Insets(8, 12, 8, 12));
    return toolbar;
  }

  /**
   * Builds a table over the shared items list, with the same seven columns, actions cell and row
   * factory as the constructor.
   */
  private TableView<TimelineItem> createTable() {
    final var table = new TableView<TimelineItem>(items);
    table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
    table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

    final var colName = new TableColumn<TimelineItem, String>();
    colName.textProperty().bind(nameColumnTitle);
    colName.setCellValueFactory(cd ->
        new SimpleStringProperty(cd.getValue().getName()));
    colName.setPrefWidth(280);
    colName.setSortable(false);

    final var colStart = new TableColumn<TimelineItem, String>();
    colStart.textProperty().bind(startColumnTitle);
    colStart.setCellValueFactory(cd ->
        new SimpleStringProperty(__sdf.format(new Date(cd.getValue().getStartTime()))));
    colStart.setPrefWidth(170);
    colStart.setSortable(false);

    final var colDuration = new TableColumn<TimelineItem, String>();
    colDuration.textProperty().bind(durationColumnTitle);
    colDuration.setCellValueFactory(cd ->
        new SimpleStringProperty(formatDuration(cd.getValue().getDuration())));
    colDuration.setPrefWidth(90);
    colDuration.setSortable(false);

    final var colItems = new TableColumn<TimelineItem, String>();
    colItems.textProperty().bind(itemsColumnTitle);
    colItems.setCellValueFactory(cd -> {
      final var tdb = getProject().getTimelineDb();
      final int count = tdb != null ? tdb.countItems(cd.getValue().getId()) : 0;
      return new SimpleStringProperty(String.valueOf(count));
    });
    colItems.setPrefWidth(70);
    colItems.setSortable(false);

    final var colCreated = new TableColumn<TimelineItem, String>();
    colCreated.textProperty().bind(createdColumnTitle);
    colCreated.setCellValueFactory(cd ->
        new SimpleStringProperty(__sdf.format(new Date(cd.getValue().getCreatedTime()))));
    colCreated.setPrefWidth(150);
    colCreated.setSortable(false);

    final var colUpdated = new TableColumn<TimelineItem, String>();
    colUpdated.textProperty().bind(updatedColumnTitle);
    colUpdated.setCellValueFactory(cd ->
        new SimpleStringProperty(__sdf.format(new Date(cd.getValue().getUpdatedTime()))));
    colUpdated.setPrefWidth(150);
    colUpdated.setSortable(false);

    final var colActions = new TableColumn<TimelineItem, Void>();
    colActions.setPrefWidth(36);
    colActions.setMinWidth(36);
    colActions.setMaxWidth(36);
    colActions.setResizable(false);
    colActions.setSortable(false);

    table.getColumns().addAll(colName, colStart, colDuration, colItems, colCreated, colUpdated, colActions);

    colActions.setCellFactory(v -> new TableCell<TimelineItem, Void>() {
      private final Button menuButton = new Button("⋮");
      { // Instance initializer
        menuButton.getStyleClass().add("button-compact");
        menuButton.setStyle("-fx-background-color: transparent; -fx-padding: 2 6 2 6;");
        menuButton.setOnAction(e -> {
          final var row = getTableRow();
          if (row == null) return;
          final var ctx = row.getContextMenu();
          if (ctx != null) {
            ctx.show(menuButton, javafx.geometry.Side.BOTTOM, 0, 0);
          }
        });
      }
      @Override protected void updateItem(Void item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || getTableRow() == null || getTableRow().getItem() == null) {
          setGraphic(null);
        } else {
          setGraphic(menuButton);
        }
      }
    });

    table.setRowFactory(tv -> {
      final var row = new TableRow<TimelineItem>();
      final var rowMenu = new TimelineRowMenu(actions, row::getItem);
      row.contextMenuProperty().bind(
          Bindings.when(row.emptyProperty()).then((javafx.scene.control.ContextMenu) null)
              .otherwise(rowMenu.getMenu()));
      row.setOnMouseClicked(e -> {
        if (!row.isEmpty() && e.getClickCount() == 2 && row.getItem() != null) {
          actions.openTimeline(row.getItem());
        }
      });
      return row;
    });

    return table;
  }

  /**
   * Besides returning a row factory, this installs the menu-button cell factory on the given
   * actions column as a side effect.
   */
  private Callback<TableView<TimelineItem>, TableRow<TimelineItem>> createRowFactory(final TableColumn<TimelineItem, Void> colActions) {
    colActions.setCellFactory(v -> new TableCell<TimelineItem, Void>() {
      private final Button menuButton = new Button("⋮");
      { // Instance initializer
        menuButton.getStyleClass().add("button-compact");
        menuButton.setStyle("-fx-background-color: transparent; -fx-padding: 2 6 2 6;");
        menuButton.setOnAction(e -> {
          final var row = getTableRow();
          if (row == null) return;
          final var ctx = row.getContextMenu();
          if (ctx != null) {
            ctx.show(menuButton, javafx.geometry.Side.BOTTOM, 0, 0);
          }
        });
      }
      @Override protected void updateItem(Void item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || getTableRow() == null || getTableRow().getItem() == null) {
          setGraphic(null);
        } else {
          setGraphic(menuButton);
        }
      }
    });
    // Each row gets its own menu, a null context menu when empty, and double-click to open,
    // matching the constructor's row factory.
    return tv -> {
      final var row = new TableRow<TimelineItem>();
      final var rowMenu = new TimelineRowMenu(actions, row::getItem);
      row.contextMenuProperty().bind(
          Bindings.when(row.emptyProperty()).then((javafx.scene.control.ContextMenu) null)
              .otherwise(rowMenu.getMenu()));
      row.setOnMouseClicked(e -> {
        if (!row.isEmpty() && e.getClickCount() == 2 && row.getItem() != null) {
          actions.openTimeline(row.getItem());
        }
      });
      return row;
    };
  }

  /**
   * Builds the same details panel as the constructor and adds its own listener on listState's
   * selection to fill its labels.
   */
  private Node createDetailsPane() {
    final var detailsTitle = new Label();
    detailsTitle.textProperty().bind(detailsTitleText);
    detailsTitle.setStyle("-fx-font-weight: 600; -fx-opacity: 0.7;");

    final var detUuid = new Label();
    detUuid.setStyle("-fx-font-weight: bold; -fx-font-size: 14;");

    final var detOutput = new Label();
    final var detStart = new Label();
    final var detDuration = new Label();
    final var detCanvas = new Label();
    final var detItems = new Label();
    final var detCreated = new Label();
    final var detUpdated = new Label();
    final var detNotes = new Label();

    final var grid = new GridPane();
    grid.setHgap(12);
    grid.setVgap(6);
    grid.add(createValueLabel(outputText), 0, 0);
    grid.add(detOutput, 1, 0);
    grid.add(createValueLabel(itemsText), 2, 0);
    grid.add(detItems, 3, 0);
    grid.add(createValueLabel(startText), 0, 1);
    grid.add(detStart, 1, 1);
    grid.add(createValueLabel(durationText), 2, 1);
    grid.add(detDuration, 3, 1);
    grid.add(createValueLabel(canvasText), 0, 2);
    grid.add(detCanvas, 1, 2);
    grid.add(createValueLabel(createdText), 2, 2);
    grid.add(detCreated, 3, 2);
    grid.add(createValueLabel(notesText), 0, 3);
    grid.add(detNotes, 1, 3);
    grid.add(createValueLabel(updatedText), 2, 3);
    grid.add(detUpdated, 3, 3);

    final var pane = new VBox(8, detailsTitle, detUuid, grid);
    pane.setPadding(new Insets(8, 12, 8, 12));

    listState.selectedProperty().addListener((obs, ov, a) -> {
      if (a == null) {
        detUuid.setText("");
        detOutput.setText("");
        detStart.setText("");
        detDuration.setText("");
        detCanvas.setText("");
        detItems.setText("");
        detCreated.setText("");
        detUpdated.setText("");
        detNotes.setText("");
      } else {
        detUuid.setText(a.getName());
        detOutput.setText(a.getExportPath() != null ? a.getExportPath() : "—");
        detStart.setText(__sdf.format(new Date(a.getStartTime())));
        detDuration.setText(formatDuration(a.getDuration()));
        detCanvas.setText(a.getWidth() + " × " + a.getHeight());
        final var tdb = getProject().getTimelineDb();
        final int count = tdb != null ? tdb.countItems(a.getId()) : 0;
        detItems.setText(String.valueOf(count));
        detCreated.setText(__sdf.format(new Date(a.getCreatedTime())));
        detUpdated.setText(__sdf.format(new Date(a.getUpdatedTime())));
        detNotes.setText(a.getNotes() != null && !a.getNotes().isBlank() ? a.getNotes() : noNotesText.get());
      }
    });

    return pane;
  }

  /**
   * Caption label bound to a localized text and dimmed to 70% opacity, so captions stand apart
   * from their values.
   */
  private static Label createValueLabel(final ReadOnlyStringProperty prop) {
    final var label = new Label();
    label.textProperty().bind(prop);
    label.setStyle("-fx-opacity: 0.7;");
    return label;
  }

  /**
   * Builds the same small dimmed status hint bar as the constructor.
   */
  private Node createStatusBar() {
    final var statusLabel = new Label();
    statusLabel.textProperty().bind(statusHintText);
    statusLabel.setStyle("-fx-opacity: 0.6; -fx-font-size: 11;");
    final var statusBar = new HBox(statusLabel);
    statusBar.setPadding(new Insets(4, 12, 4, 12));
    return statusBar;
  }

  /**
   * Polling period of 500 ms reported to ProjectBoundPage. Each call stays cheap because onRefresh
   * returns early unless something changed.
   */
  @Override
  protected final long refreshIntervalMillis() {
    return 500L;
  }

  @Override
  public final void onRefresh() {
    super.onRefresh();

    // Change detection compares the listState revision and the database session with the last seen
    // values. For example, with lastVersion 4 and lastSession 7, revision 4 and session 7 return
    // at once, while revision 5 triggers a reload.
    final var currentRev = listState.getRevision();
    final var tdb = getProject().getTimelineDb();
    final long currentSess = tdb != null ? tdb.getSession() : -1L;
    final var isDirty = currentRev != lastVersion;
    final var isSessChanged = currentSess != lastSession;
    if (!isDirty && !isSessChanged) return;
    // The last seen values are recorded before the deferred reload runs, so polls that arrive in
    // between do not queue a second reload.
    lastVersion = currentRev;
    lastSession = currentSess;

    javafx.application.Platform.runLater(() -> {
      TimelineDatabase tdb1;
      // The database is fetched again inside the deferred task, because it may have changed since
      // the check. If it is null, rows and the counter stay as they were.
      if ((tdb1 = getProject().getTimelineDb()) != null) {
        final var query = new TimelineDatabase.TimelineQuery(listState.searchTextProperty().get());
        final var result = tdb1.findTimelines(query, listState.pageIndexProperty().get() * PAGE_SIZE);
        final int total = tdb1.countTimelines(query);
        // The previous selection is read before setAll, because replacing the items can change the
        // table selection, which the listener copies into listState.
        final var prev = listState.selectedProperty().get();
        items.setAll(result);
        if (prev != null) {
          for (final var m : result) {
            // The old selection is matched by id. If the reloaded object differs, listState is
            // switched to it so the details show fresh values. If no row matches, nothing is
            // selected again.
            if (m.getId() == prev.getId()) {
              if (!m.equals(prev)) listState.selectedProperty().set(m);
              table.getSelectionModel().select(m);
              break;
            }
          }
        }
        final var templ = counterText.get();
        // For example, the template "{n} timelines" with a total of 12 becomes "12 timelines". The
        // template is read once per reload.
        counterLabel.setText(templ.replace("{n}", String.valueOf(total)));
      }
      // Settings are saved only when the revision changed; a change of database session alone
      // reloads rows without saving.
      if (isDirty) listState.save(getProject().getSettingDb());
    });
  }

  /**
   * Runs the same query, selection restore and counter update as onRefresh, but synchronously,
   * with no change check and no save.
   */
  private void reloadItems() {
    final var tdb = getProject().getTimelineDb();
    if (tdb == null) return;
    final var query = new TimelineDatabase.TimelineQuery(listState.searchTextProperty().get());
    final var result = tdb.findTimelines(query, listState.pageIndexProperty().get() * PAGE_SIZE);
    final int total = tdb.countTimelines(query);
    final var prev = listState.selectedProperty().get();
    items.setAll(result);
    if (prev != null) {
      for (final var m : result) {
        if (m.getId() == prev.getId()) {
          if (!m.equals(prev)) listState.selectedProperty().set(m);
          table.getSelectionModel().select(m);
          break;
        }
      }
    }
    final var templ = counterText.get();
    counterLabel.setText(templ.replace("{n}", String.valueOf(total)));
  }

  private void updateDateFormat() {
    // With the H12 preference the pattern is 12-hour with an AM/PM marker, for example 2024-01-05
    // 03:07:09 PM; otherwise it is 24-hour, giving 15:07:09.
    final var fmt = UnitsPreferences.timeProperty().get() == TimeSystem.H12
        ? "yyyy-MM-dd hh:mm:ss a" : "yyyy-MM-dd HH:mm:ss";
    __sdf = new SimpleDateFormat(fmt);
  }

  /**
   * Whole seconds are split into hours, minutes and seconds, dropping any remainder under a
   * second. For example, 3,725,000 ms gives 3725 s, which is 01:02:05. Hours are not capped, so
   * 100 hours prints as 100:00:00.
   */
  private static String formatDuration(final long millis) {
    if (millis <= 0) return "—";
    final long totalSeconds = millis / 1000;
    final long hours = totalSeconds / 3600;
    final long minutes = (totalSeconds % 3600) / 60;
    final long seconds = totalSeconds % 60;
    return String.format("%02d:%02d:%02d", hours, minutes, seconds);
  }

  @Override
  public final BorderPane getPane() { return root; }

  @Override
  public final String getPageName() { return PAGE_NAME; }

  @Override
  public final String getPageId() { return PAGE_ID; }

  /**
   * The title is the localized property, so a host that binds to it follows language changes.
   */
  @Override
  public final ReadOnlyStringProperty titleProperty() { return titleText; }
}

/*
 * Shows the task processor's work as two tables. The active table lists tasks with progress
 * percent, active time, estimated remaining time and a stop button. The recent table lists tasks
 * with active time and each task's own result view. Each onRefresh syncs the active list under the
 * processor's lock and replaces the recent list only when its tasks differ by reference. Column
 * widths are registered per table and restored at construction, and each header offers a menu to
 * hide optional columns or reset widths.
 */
package com.dradara.desktop.devicelist;

import com.dradara.desktop.app.MenuPage;
import com.dradara.desktop.app.SubPage;
import com.dradara.desktop.task.queue.Task;
import com.dradara.desktop.task.queue.TaskProcessor;
import com.dradara.desktop.task.queue.TimeFormat;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.OptionalLong;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Панель списка задач с двумя секциями: активные и недавние.
 */
public class TaskListPanel extends MenuPage<Node> implements SubPage<Node> {
    /**
     * Package-visible because StopCell logs through it.
     */
    static final Logger LOG = LoggerFactory.getLogger(TaskListPanel.class);

    /**
     * Prefix for every key below, e.g. KEY_COLUMN_TITLE is "TaskListPanel.column.title".
     */
    public static final String PAGE_NAME             = "TaskListPanel";
    public static final String KEY_TITLE             = PAGE_NAME + ".title";
    private final ReadOnlyStringProperty title       = localizedProperty(KEY_TITLE);
    public static final String KEY_COLUMN            = PAGE_NAME + ".column";
    public static final String KEY_COLUMN_TITLE      = KEY_COLUMN + ".title";
    private final ReadOnlyStringProperty columnTitle = localizedProperty(KEY_COLUMN_TITLE);
    public static final String KEY_SECTION_ACTIVE    = PAGE_NAME + ".section.active";
    private final ReadOnlyStringProperty sectionActive = localizedProperty(KEY_SECTION_ACTIVE);
    public static final String KEY_SECTION_RECENT    = PAGE_NAME + ".section.recent";
    private final ReadOnlyStringProperty sectionRecent = localizedProperty(KEY_SECTION_RECENT);
    public static final String KEY_RECENT_CLEAR      = PAGE_NAME + ".recent.clear";
    private final ReadOnlyStringProperty recentClear   = localizedProperty(KEY_RECENT_CLEAR);
    public static final String KEY_COLUMN_ACTIONS      = KEY_COLUMN + ".actions";
    private final ReadOnlyStringProperty columnActions   = localizedProperty(KEY_COLUMN_ACTIONS);
    public static final String KEY_COLUMN_MENU_RESET = KEY_COLUMN + ".menu.reset";
    private final ReadOnlyStringProperty columnMenuReset = localizedProperty(KEY_COLUMN_MENU_RESET);
    public static final String KEY_STOP              = PAGE_NAME + ".stop";
    /**
     * Package-visible because StopCell binds its button text to it.
     */
    final ReadOnlyStringProperty stop                = localizedProperty(KEY_STOP);
    public static final String KEY_COLUMN_ELAPSED    = KEY_COLUMN + ".elapsed";
    private final ReadOnlyStringProperty columnElapsed = localizedProperty(KEY_COLUMN_ELAPSED);
    public static final String KEY_COLUMN_ETA        = KEY_COLUMN + ".eta";
    private final ReadOnlyStringProperty columnEta    = localizedProperty(KEY_COLUMN_ETA);
    public static final String KEY_STATUS_READY      = PAGE_NAME + ".status.ready";
    /**
     * Private aliases of the public status keys, read by statusText.
     */
    private static final String statusReadyKey       = KEY_STATUS_READY;
    public static final String KEY_STATUS_WORK       = PAGE_NAME + ".status.work";
    private static final String statusWorkKey        = KEY_STATUS_WORK;
    public static final String KEY_STATUS_PAUSED     = PAGE_NAME + ".status.paused";
    private static final String statusPausedKey      = KEY_STATUS_PAUSED;
    public static final String KEY_STATUS_OK         = PAGE_NAME + ".status.ok";
    private static final String statusOkKey          = KEY_STATUS_OK;
    public static final String KEY_STATUS_ABORTED    = PAGE_NAME + ".status.aborted";
    private static final String statusAbortedKey     = KEY_STATUS_ABORTED;
    public static final String KEY_STATUS_ERROR      = PAGE_NAME + ".status.error";
    private static final String statusErrorKey       = KEY_STATUS_ERROR;

    /**
     * Returned by getPane; holds the vertical content box in its center.
     */
    private final BorderPane root;
    private final TableView<Task> activeTable;
    private final TableView<Task> recentTable;
    /**
     * Backing lists of the two tables; onRefresh changes them to match the processor.
     */
    private final ObservableList<Task> activeTasks = FXCollections.observableArrayList();
    private final ObservableList<Task> recentTasks = FXCollections.observableArrayList();
    /**
     * Receives each table with its default widths under a table id; restoreLayout and
     * restoreColumns act on those registrations.
     */
    private final TableColumnStateManager columnLayout = new TableColumnStateManager();

    public TaskListPanel() {
        super();
        // --- Секция активных ---
        activeTable = new TableView<>(activeTasks);
        // Columns keep their own widths instead of being stretched or squeezed to fill the table
        // width.
        activeTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        activeTable.setMinWidth(0);
        activeTable.setMaxWidth(Double.MAX_VALUE);
        // An empty label replaces the default text JavaFX shows when a table has no rows.
        activeTable.setPlaceholder(new Label(""));
        var activeTitleCol = new TableColumn<Task, Task>();
        // Column ids repeat in the ColumnState lists registered below.
        activeTitleCol.setId("title");
        activeTitleCol.setPrefWidth(90);
        activeTitleCol.setMinWidth(80);
        activeTitleCol.setSortable(false);
        activeTitleCol.textProperty().bind(columnTitle);
        // The cell value is the whole Task, so StatusCell can read both status and title from one
        // item.
        activeTitleCol.setCellValueFactory(cd -> new SimpleObjectProperty<>(cd.getValue()));
        activeTitleCol.setCellFactory(col -> new StatusCell(this));
        var progressCol = new TableColumn<Task, String>("%");
        progressCol.setId("percent");
        progressCol.setPrefWidth(60);
        progressCol.setMinWidth(50);
        progressCol.setSortable(false);
        progressCol.setStyle("-fx-alignment: CENTER;");
        progressCol.getStyleClass().add("column-header-center");
        // Cell values are plain properties built per request with no link to the task, so they
        // only change when the table redraws; updateActive forces that with refresh.
        progressCol.setCellValueFactory(cd -> new SimpleStringProperty(String.valueOf(cd.getValue().getProgressCurrentPercent())));
        var activeElapsedCol = new TableColumn<Task, String>();
        activeElapsedCol.setId("elapsed");
        activeElapsedCol.setPrefWidth(85);
        activeElapsedCol.setMinWidth(50);
        activeElapsedCol.setSortable(false);
        activeElapsedCol.setStyle("-fx-alignment: CENTER;");
        activeElapsedCol.getStyleClass().add("column-header-center");
        activeElapsedCol.textProperty().bind(columnElapsed);
        // Shows the active duration, the same number the eta column uses as elapsed time.
        activeElapsedCol.setCellValueFactory(cd -> new SimpleStringProperty(TimeFormat.format(cd.getValue().getActiveDurationMs())));
        var etaCol = new TableColumn<Task, String>();
        etaCol.setId("eta");
        etaCol.setPrefWidth(85);
        etaCol.setMinWidth(50);
        etaCol.setSortable(false);
        etaCol.setStyle("-fx-alignment: CENTER;");
        etaCol.getStyleClass().add("column-header-center");
        etaCol.textProperty().bind(columnEta);
        etaCol.setCellValueFactory(cd -> {
            var task = cd.getValue();
            long elapsed = task.getActiveDurationMs();
            int total = task.getProgressTotal();
            String text;
            // A total of zero or less has no meaningful ratio and would divide by zero, so the eta
            // shows "--:--".
            if (total <= 0) {
                text = "--:--";
            } else {
                // E.g. 30 of 120 done gives 0.25; with 30000 ms elapsed computeEta returns 90000
                // ms.
                double fraction = (double) task.getProgressCurrent() / total;
                var eta = computeEta(elapsed, fraction);
                text = eta.isEmpty() ? "--:--" : TimeFormat.format(eta.getAsLong());
            }
            return new SimpleStringProperty(text);
        });
        // Void column: StopCell finds its task by row index, not from a cell value.
        var stopCol = new TableColumn<Task, Void>();
        stopCol.setId("stop");
        stopCol.textProperty().bind(stop);
        stopCol.setMinWidth(70);
        stopCol.setPrefWidth(70);
        // Min, pref and max all 70 with resizing off, so the button column keeps its registered
        // default width.
        stopCol.setMaxWidth(70);
        stopCol.setResizable(false);
        stopCol.setSortable(false);
        stopCol.setStyle("-fx-alignment: CENTER;");
        stopCol.getStyleClass().add("column-header-center");
        stopCol.setCellFactory(col -> new StopCell(this));
        activeTable.getColumns().addAll(activeTitleCol, progressCol, activeElapsedCol, etaCol, stopCol);

        // --- Секция недавних ---
        recentTable = new TableView<>(recentTasks);
        recentTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        recentTable.setMinWidth(0);
        recentTable.setMaxWidth(Double.MAX_VALUE);
        recentTable.setPlaceholder(new Label(""));
        var recentTitleCol = new TableColumn<Task, Task>();
        recentTitleCol.setId("title");
        recentTitleCol.setPrefWidth(90);
        recentTitleCol.setMinWidth(80);
        recentTitleCol.setSortable(false);
        recentTitleCol.textProperty().bind(columnTitle);
        recentTitleCol.setCellValueFactory(cd -> new SimpleObjectProperty<>(cd.getValue()));
        recentTitleCol.setCellFactory(col -> new StatusCell(this));
        var elapsedCol = new TableColumn<Task, String>();
        elapsedCol.setId("elapsed");
        elapsedCol.setPrefWidth(85);
        elapsedCol.setMinWidth(50);
        elapsedCol.setSortable(false);
        elapsedCol.setStyle("-fx-alignment: CENTER;");
        elapsedCol.getStyleClass().add("column-header-center");
        elapsedCol.textProperty().bind(columnElapsed);
        elapsedCol.setCellValueFactory(cd -> new SimpleStringProperty(TimeFormat.format(cd.getValue().getActiveDurationMs())));
        // No cell value; ActionsCell shows each task's own view node.
        var resultCol = new TableColumn<Task, Void>();
        resultCol.setId("actions");
        resultCol.setPrefWidth(220);
        resultCol.setMinWidth(50);
        resultCol.setSortable(false);
        resultCol.getStyleClass().add("column-header-center");
        resultCol.textProperty().bind(columnActions);
        resultCol.setCellFactory(col -> new ActionsCell());
        recentTable.getColumns().addAll(recentTitleCol, elapsedCol, resultCol);

        // --- Восстановление и сохранение раскладки колонок ---
        columnLayout.register("active", activeTable, List.of(
                new TableColumnStateManager.ColumnState("title", 90),
                new TableColumnStateManager.ColumnState("percent", 60),
                new TableColumnStateManager.ColumnState("elapsed", 85),
                new TableColumnStateManager.ColumnState("eta", 85),
                new TableColumnStateManager.ColumnState("stop", 70)
        ));
        // Defaults equal the prefWidth values set above, e.g. actions 220.
        columnLayout.register("recent", recentTable, List.of(
                new TableColumnStateManager.ColumnState("title", 90),
                new TableColumnStateManager.ColumnState("elapsed", 85),
                new TableColumnStateManager.ColumnState("actions", 220)
        ));
        // Called after both registrations and after every column has been added.
        columnLayout.restoreLayout();

        // --- Контекстные меню колонок ---
        addColumnMenu(activeTable, "active", activeTitleCol, stopCol);
        addColumnMenu(recentTable, "recent", recentTitleCol);

        // --- Заголовки секций ---
        var activeLabel = new Label();
        activeLabel.textProperty().bind(sectionActive);
        activeLabel.getStyleClass().add("section-title");
        var recentLabel = new Label();
        recentLabel.textProperty().bind(sectionRecent);
        recentLabel.getStyleClass().add("section-title");
        var clearBtn = new Button();
        clearBtn.textProperty().bind(recentClear);
        clearBtn.getStyleClass().addAll("button-ghost", "button-compact");
        // Only the processor is changed here; recentTasks follows on the next onRefresh through
        // updateRecent.
        clearBtn.setOnAction(e -> getDradara().getProcessorTask().clearRecent());
        var recentHeader = new HBox(8);
        recentHeader.setAlignment(Pos.CENTER_LEFT);
        // The growing spacer pushes the clear button to the right edge.
        var spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        recentHeader.getChildren().addAll(recentLabel, spacer, clearBtn);

        // --- Вертикальная компоновка ---
        var contentPane = new VBox(8, activeLabel, activeTable, recentHeader, recentTable);
        contentPane.setPadding(new Insets(8, 8, 8, 8));
        // Both tables grow and share the spare height; the labels keep their natural size.
        VBox.setVgrow(activeTable, Priority.ALWAYS);
        VBox.setVgrow(recentTable, Priority.ALWAYS);
        root = new BorderPane();
        root.setCenter(contentPane);

        // Fills both tables once at construction.
        onRefresh();
    }

    /**
     * Maps each status to its localized text; StatusCell does the same mapping with the public
     * keys.
     */
    private String statusText(Task.Status status) {
        return switch (status) {
            case READY -> translate(statusReadyKey);
            case WORK -> translate(statusWorkKey);
            case PAUSED -> translate(statusPausedKey);
            case FINISH_OK -> translate(statusOkKey);
            case FINISH_ABORT -> translate(statusAbortedKey);
            case FINISH_ERROR -> translate(statusErrorKey);
        };
    }

    /**
     * Yields the same StatusCell factory the constructor sets inline.
     */
    private Callback<TableColumn<Task, Task>, TableCell<Task, Task>> statusCellFactory() {
        return col -> new StatusCell(this);
    }

    // Оставшееся время оценивается только после 10 секунд работы и при прогрессе строго между 0 и 1.
    private static OptionalLong computeEta(long elapsedMs, double fraction) {
        // An empty result makes callers show "--:--".
        if (elapsedMs < 10_000) {
            return OptionalLong.empty();
        }
        if (fraction <= 0.0 || fraction >= 1.0) {
            return OptionalLong.empty();
        }
        // Linear extrapolation: e.g. 20000 ms at fraction 0.4 projects 50000 ms total and 30000 ms
        // remaining. The cast truncates toward zero.
        long total = (long) (elapsedMs / fraction);
        // The max keeps the remainder at zero or above.
        long remaining = Math.max(0, total - elapsedMs);
        return OptionalLong.of(remaining);
    }

    /**
     * Same steps as the eta column's value factory: no total or no estimate gives "--:--".
     */
    private static String etaText(Task task) {
        long elapsedMs = task.getActiveDurationMs();
        int total = task.getProgressTotal();
        if (total <= 0) return "--:--";
        double fraction = (double) task.getProgressCurrent() / total;
        var eta = computeEta(elapsedMs, fraction);
        return eta.isEmpty() ? "--:--" : TimeFormat.format(eta.getAsLong());
    }

    private Callback<TableColumn<Task, Void>, TableCell<Task, Void>> actionsCellFactory() {
        return col -> new ActionsCell();
    }

    private Callback<TableColumn<Task, Void>, TableCell<Task, Void>> stopCellFactory() {
        return col -> new StopCell(this);
    }

    /**
     * Контекстное меню колонок: видимость необязательных колонок и сброс раскладки.
     */
    private void addColumnMenu(TableView<?> table, String tableId, TableColumn<?, ?>... requiredColumns) {
        // Required columns are matched by object in the set; they get no check item, so this menu
        // cannot hide them.
        var required = new HashSet<TableColumn<?, ?>>(Arrays.asList(requiredColumns));
        var contextMenu = new ContextMenu();
        for (var col : table.getColumns()) {
            if (!required.contains(col)) {
                var item = new CheckMenuItem();
                item.textProperty().bind(col.textProperty());
                // Bidirectional, so a column hidden by other means also unchecks its item.
                item.selectedProperty().bindBidirectional(col.visibleProperty());
                contextMenu.getItems().add(item);
            }
        }
        contextMenu.getItems().add(new SeparatorMenuItem());
        var resetItem = new MenuItem();
        resetItem.textProperty().bind(columnMenuReset);
        // Resets only the columns registered under this table id.
        resetItem.setOnAction(e -> columnLayout.restoreColumns(tableId));
        contextMenu.getItems().add(resetItem);
        // One menu instance is shared by every column of the table, required ones included, so any
        // header opens it.
        for (var col : table.getColumns()) col.setContextMenu(contextMenu);
    }

    // Приводит activeTasks к набору задач процессора (сравнение по ссылке).
    private void updateActive(TaskProcessor processorTask) {
        // First pass appends processor tasks not yet listed. Existing rows keep their place and
        // new tasks go to the end in processor order.
        for (var t : processorTask) {
            boolean found = false;
            // Identity check: an equal but distinct Task object counts as new.
            for (var existing : activeTasks) { if (t == existing) { found = true; break; } }
            if (!found) activeTasks.add(t);
        }
        // Second pass drops tasks the processor no longer holds. i-- offsets the shift after a
        // removal: in [A, B, C] with B gone, C moves to index 1 and is checked next instead of
        // skipped.
        for (int i = 0; i < activeTasks.size(); i++) {
            var t = activeTasks.get(i);
            boolean found = false;
            for (var existing : processorTask) { if (t == existing) { found = true; break; } }
            if (!found) { activeTasks.remove(i); i--; }
        }
        // Rebuilds cells so percent, active time and eta recompute even when no row was added or
        // removed.
        activeTable.refresh();
    }

    private void updateRecent(TaskProcessor processorTask) {
        // Read outside the processor lock, unlike the active set.
        var list = processorTask.getRecent();
        // Skip the update if the list holds the same tasks (by reference)
        if (list.size() == recentTasks.size()) {
            boolean same = true;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != recentTasks.get(i)) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return;
            }
        }
        // Runs whenever the size differs or any index holds a different instance, including a mere
        // reorder.
        recentTasks.setAll(list);
    }

    @Override
    protected final long refreshIntervalMillis() {
        // Refresh period in milliseconds handed to the base page.
        return 1000;
    }

    @Override
    public final void onRefresh() {
        super.onRefresh();
        var processorTask = getDradara().getProcessorTask();
        // Holds the processor's lock across both passes of updateActive, which iterate the
        // processor, so code changing it under the same lock cannot interleave.
        synchronized (processorTask.lock) {
            updateActive(processorTask);
        }
        updateRecent(processorTask);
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
}

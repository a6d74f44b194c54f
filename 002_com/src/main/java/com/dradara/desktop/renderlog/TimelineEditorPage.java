/*
 * Editor page for one timeline snapshot: a header with the timeline name and save and export
 * buttons, then a table of clips and a table of links. The tables, the title and the unsaved flag
 * are filled only by the listener that build adds to the snapshot session. Save writes through the
 * project's timeline database, and export replaces the current snapshot with what the export
 * action returns. The page id is the timeline id, or this page's own "new-N" while that id is 0.
 */
package com.dradara.desktop.renderlog;

import com.dradara.desktop.app.IdentifiedPage;
import com.dradara.desktop.app.ProjectBoundPage;
import com.dradara.desktop.app.Saveable;
import com.dradara.engine.project.timeline.FileRef;
import com.dradara.engine.project.timeline.TimelineClip;
import com.dradara.engine.project.timeline.TimelineLink;
import com.dradara.preview.PreviewRequest;
import com.dradara.project.Project;
import com.dradara.sensor.SourceNode;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Editor tab of one timeline: its clips (render-log entries) and links (video sources), with save
 * into the timeline database and export. An unsaved snapshot has the page id "new-N".
 */
public final class TimelineEditorPage extends ProjectBoundPage<BorderPane>
        implements IdentifiedPage<BorderPane>, Saveable {

    public static final String PAGE_NAME = "TimelineEditorSeed";
    public static final String SAVE_KEY = "TimelineEditorSeed.save";
    public static final String EXPORT_KEY = "TimelineEditorSeed.export";
    public static final String CLIPS_KEY = "TimelineEditorSeed.clips";
    public static final String LINKS_KEY = "TimelineEditorSeed.links";
    public static final String COLUMN_KEY = "TimelineEditorSeed.column.column";
    public static final String FILE_KEY = "TimelineEditorSeed.column.file";
    public static final String SOURCE_KEY = "TimelineEditorSeed.column.source";

    /**
     * Shared by all pages, so each page gets a distinct "new-N" id; the first page created gets
     * new-1.
     */
    private static final AtomicLong NEW_IDS = new AtomicLong();

    private final TimelineSnapshots snapshots;
    private final TimelineActions actions;
    /** Folder the export dialog starts in; null: the project folder. */
    private final Path itemsDir;
    private final String newId = "new-" + NEW_IDS.incrementAndGet();
    private final SimpleStringProperty title = new SimpleStringProperty();
    /**
     * True while the current snapshot is not the same object as the saved one; the save button is
     * disabled while it is false.
     */
    private final ReadOnlyBooleanWrapper needToSave = new ReadOnlyBooleanWrapper();
    private final ObservableList<TimelineClip> clips = FXCollections.observableArrayList();
    private final ObservableList<TimelineLink> links = FXCollections.observableArrayList();
    private final BorderPane root = new BorderPane();

    /** Opens an unsaved snapshot, e.g. one built for a video item. */
    public TimelineEditorPage(Project project, FileRef snapshot, Path itemsDir) {
        super(project);
        this.itemsDir = itemsDir;
        // Saved stays empty until the first save, so a new snapshot counts as unsaved.
        this.snapshots = new TimelineSnapshots(null);
        this.actions = new TimelineActions(project, id -> { });
        // build runs before the snapshot is set, so the session listener it registers is already
        // in place to fill the view.
        build();
        snapshots.setCurrentSnapshot(snapshot);
    }

    /** Opens a stored timeline. */
    public TimelineEditorPage(Project project, long timelineId) {
        super(project);
        this.itemsDir = null;
        // The loaded snapshot is handed in as the saved one and then set as current, so the
        // listener's identity check finds nothing to save.
        FileRef stored = project.getTimelineDb().loadSnapshot(timelineId);
        this.snapshots = new TimelineSnapshots(stored);
        this.actions = new TimelineActions(project, id -> { });
        build();
        snapshots.setCurrentSnapshot(stored);
    }

    private void build() {
        Label name = new Label();
        name.textProperty().bind(title);
        name.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
        Button save = new Button();
        save.textProperty().bind(localizedProperty(SAVE_KEY));
        save.disableProperty().bind(needToSave.not());
        save.setOnAction(e -> save());
        Button export = new Button();
        export.textProperty().bind(localizedProperty(EXPORT_KEY));
        // Whatever the export action returns becomes the current snapshot; the folder passed is
        // null for a stored timeline.
        export.setOnAction(e -> snapshots.setCurrentSnapshot(
                actions.exportTimeline(snapshots.getCurrentSnapshot(), itemsDir)));
        HBox bar = new HBox(8, name, new HBox(), save, export);
        // The empty HBox between the name and the buttons grows to take the spare width, which
        // pushes save and export to the right edge.
        HBox.setHgrow(bar.getChildren().get(1), Priority.ALWAYS);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(8, 12, 8, 12));

        TableView<TimelineClip> clipTable = new TableView<>(clips);
        clipTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        clipTable.getColumns().add(column(COLUMN_KEY, c -> String.valueOf(c.getColumn())));
        clipTable.getColumns().add(column(FILE_KEY, c -> {
            // Looks each clip's entry up in the render-log database; an entry it cannot find shows
            // as "#" plus its id, e.g. "#42".
            PreviewRequest entry = getProject().getRenderLogDb().find(c.getEntryId());
            return entry == null ? "#" + c.getEntryId() : entry.fileName();
        }));
        TableView<TimelineLink> linkTable = new TableView<>(links);
        linkTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        linkTable.getColumns().add(column(SOURCE_KEY, l -> {
            // A link whose source is not a child of the project shows as "#" plus the source id
            // instead of a title.
            SourceNode src = getProject().getChildById(l.getSourceId());
            return src == null ? "#" + l.getSourceId() : src.getTitle();
        }));
        VBox.setVgrow(clipTable, Priority.ALWAYS);
        VBox.setVgrow(linkTable, Priority.ALWAYS);
        VBox body = new VBox(6, caption(CLIPS_KEY), clipTable, caption(LINKS_KEY), linkTable);
        body.setPadding(new Insets(0, 12, 12, 12));
        root.setTop(bar);
        root.setCenter(body);

        // On every session change the title and both tables are refilled from the current
        // snapshot. The unsaved flag compares by identity, not equals, so an equal but separate
        // snapshot still counts as unsaved.
        snapshots.snapshotSessionProperty().addListener((obs, o, n) -> {
            FileRef cur = snapshots.getCurrentSnapshot();
            title.set(cur.getTimeline().getName());
            clips.setAll(cur.getClips());
            links.setAll(cur.getLinks());
            needToSave.set(cur != snapshots.getSavedSnapshot());
        });
    }

    private Label caption(String key) {
        Label l = new Label();
        l.textProperty().bind(localizedProperty(key));
        l.setStyle("-fx-font-weight: bold; -fx-opacity: 0.7;");
        return l;
    }

    private <T> TableColumn<T, String> column(String key, java.util.function.Function<T, String> text) {
        TableColumn<T, String> col = new TableColumn<>();
        col.textProperty().bind(localizedProperty(key));
        // The binding has no dependencies, so a cell's text is computed once when first requested
        // and does not follow later changes in the databases.
        col.setCellValueFactory(cd -> Bindings.createStringBinding(() -> text.apply(cd.getValue())));
        col.setSortable(false);
        return col;
    }

    /** Stores the current snapshot; the page then shows it as saved. */
    @Override
    public void save() {
        // The object the database returns becomes both saved and current. Saved is set first, so
        // if setting current fires the session listener, its identity check already finds the two
        // the same.
        FileRef stored = getProject().getTimelineDb().saveSnapshot(snapshots.getCurrentSnapshot());
        snapshots.setSavedSnapshot(stored);
        snapshots.setCurrentSnapshot(stored);
    }

    @Override
    public ReadOnlyBooleanProperty needToSaveProperty() {
        return needToSave.getReadOnlyProperty();
    }

    public long getTimelineId() {
        FileRef cur = snapshots.getCurrentSnapshot();
        // With no current snapshot the id is 0, which getPageId treats as not yet stored.
        return cur == null ? 0 : cur.getTimeline().getId();
    }

    @Override
    public BorderPane getPane() { return root; }

    @Override
    public String getPageName() { return PAGE_NAME; }

    @Override
    public String getPageId() {
        long id = getTimelineId();
        // A stored timeline with id 17 gives "17"; an id of 0 falls back to this page's "new-N".
        return id == 0 ? newId : String.valueOf(id);
    }

    @Override
    public ReadOnlyStringProperty titleProperty() { return title; }
}

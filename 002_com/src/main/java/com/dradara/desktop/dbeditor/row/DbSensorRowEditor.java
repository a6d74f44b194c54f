package com.dradara.desktop.dbeditor.row;

import com.dradara.clip.ClipState;
import com.dradara.project.Project;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.db.MixelProvider;
import com.dradara.desktop.SourceNodeGroup;
import com.dradara.desktop.b.e.table.SensorRegistry;
import com.dradara.desktop.b.e.table.SensorTable;
import com.dradara.desktop.dbeditor.ContextHolder;
import com.dradara.desktop.dbeditor.TablePreferences;
import com.dradara.desktop.editors.DisplayPage;
import com.dradara.desktop.editor.field.figure.MixelTitleKeys;
import com.dradara.desktop.mixel.MixelBrowserLauncher;
import com.dradara.desktop.mixel.MixelController;
import com.dradara.desktop.mixel.MixelMouseHandler;
import com.dradara.desktop.mixel.MixelTemplateFactory;
import com.dradara.desktop.app.IdentifiedPage;
import com.dradara.desktop.app.MixelHost;
import com.dradara.desktop.app.ProjectBoundPage;
import com.dradara.desktop.app.Saveable;
import com.dradara.desktop.renderlog.DevicePanel;
import com.dradara.desktop.renderlog.MixelCanvasView;
import com.dradara.desktop.settings4.AppSettings;
import com.dradara.sdk.data.SensorAtom;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Row editor for sensor databases: form (left) + mixel preview (right) + footer
 * (prev/next row + current row id).
 *
 * <p>The refresh tick loads the atom of the selected row and follows the clip time:
 * when the time leaves the current atom, the row found at that time becomes the
 * selected row. Footer prev/next move the clip time to the adjacent row.
 */
public class DbSensorRowEditor extends ProjectBoundPage<BorderPane>
        implements IdentifiedPage<BorderPane>, MixelHost, Saveable {

    private static final Logger logger = LoggerFactory.getLogger(DbSensorRowEditor.class);
    public static final String PAGE_NAME = "DbSensorRowEditor";
    public static final String TITLE_TEMPLATE_KEY = "DbSensorRowEditor.title.template";

    private final ReadOnlyStringProperty titleTemplate = localizedProperty(TITLE_TEMPLATE_KEY);
    private final SimpleStringProperty title = new SimpleStringProperty();

    // ── Immutable identity (constructor args) ──
    private final String sensorTypeKey;
    private final long sourceId;

    // ── Mutable row state ──
    private long rowId;
    private long rowVersion;

    // ── Values last seen by onRefresh ──
    private long lastLoadedRowId = -1;
    private long lastSessionMain = -1;
    private long lastSessionSecondary = -1;
    private long lastTime = Long.MIN_VALUE;

    // ── UI ──
    private final BorderPane root;
    private SensorAtomForm form;
    private DbSensorRowPreview previewPane;
    private SensorRowFooter footer;

    // ── Mixel ──
    private SourceNodeGroup mixel;
    private ClipState timeSource;
    private MixelController displayGroup;
    private DevicePanel canvasController;
    private final BooleanProperty needToSave = new SimpleBooleanProperty(false);

    private com.dradara.layer.Mixel.MixelState lastState;
    private long stateSession;
    private long dirtySince;
    private static final long AUTOSAVE_DELAY_MS = 500;

    private static final BooleanProperty autoSaveEnabled =
            AppSettings.booleanPref("dbeditor.sensorrow.autoSave", true);

    private static final String DIVIDER_POSITION_KEY = "dbeditor.sensorrow.dividerPosition";

    private static final double DEFAULT_DIVIDER_POSITION = 0.4;
    private static final DoubleProperty dividerPosition =
            AppSettings.doublePref(DIVIDER_POSITION_KEY, DEFAULT_DIVIDER_POSITION);

    /**
     * Constructor for reopening a row by id.
     *
     * @param project     project
     * @param sensorType  sensor type key
     * @param sourceId    source
     * @param rowId       row id
     */
    public DbSensorRowEditor(Project project, String sensorType,
            long sourceId, long rowId) {
        super(project);
        SensorRegistry.loadAll();
        this.sensorTypeKey = sensorType;
        this.sourceId = sourceId;
        this.rowId = rowId;
        this.root = new BorderPane();
        this.rowVersion = 1;

        updateTitle();
        buildLayout();
        loadSource();
    }

    /** Refresh interval in milliseconds. */
    @Override protected final long refreshIntervalMillis() {
        return 200;
    }

    /**
     * Loads the selected row's atom when the row changes, switches to the row at the
     * clip time when the time leaves the current atom, and refreshes the form when
     * one of the sessions changes.
     */
    @Override public final void onRefresh() {
        super.onRefresh();
        if (timeSource == null || mixel == null) return;

        long sessionMain = ContextHolder.get().getSession();
        long sessionSecondary = TablePreferences.get().getSession();
        long currentTime = timeSource.getTime().get();

        // Despite the name, only the row id is compared; bumping rowVersion alone never triggers a
        // reload.
        boolean rowOrVersionChanged = rowId != lastLoadedRowId;
        boolean timeChanged = currentTime != lastTime;
        boolean sessionMainChanged = sessionMain != lastSessionMain;
        boolean sessionSecondaryChanged = sessionSecondary != lastSessionSecondary;

        // Nothing changed since the last tick, so the table lookup and the FX updates are skipped.
        if (!rowOrVersionChanged && !timeChanged && !sessionMainChanged && !sessionSecondaryChanged) return;

        Sensor sensor = findSensor();
        SensorTable<?, ?> table = SensorRegistry.find(sensorTypeKey);
        // Sensor or table lookup failures leave all "last seen" values untouched, so the same
        // changes are retried on the next tick.
        if (sensor == null || table == null) return;

        if (rowOrVersionChanged) {
            SensorAtom atom = ((SensorTable) table).getAtom(sensor, rowId);
            if (atom == null) {
                logger.debug("Atom not found: sensor={}, row={}", sensorTypeKey, rowId);
                // Marking the missing row as loaded stops the debug message from repeating every
                // 200 ms until the row id changes again.
                lastLoadedRowId = rowId;
                return;
            }
            currentAtom = atom;
            lastLoadedRowId = rowId;
            // lastTime is set to the atom start, not the clip time, so the seek queued below is
            // not later seen as a time change that leaves the atom.
            lastTime = atom.timeRaw;
            lastSessionMain = sessionMain;
            lastSessionSecondary = sessionSecondary;
            updateTitle();
            final SensorAtom atFinal = atom;
            showAtom(table, sensor, atFinal);
            final long seekTime = atom.timeRaw;
            // Seeking happens on this thread, before the next tick; that tick sees the atom's
            // start time, which matches lastTime and lies inside the atom.
            timeSource.getTime().set(seekTime);
            return;
        }

        // Time changed but not row — check if we need to switch row
        if (timeChanged) {
            lastTime = currentTime;
            // The atom covers the half-open range [timeRaw, timeRaw + duration); a duration of 0
            // or less counts as 1. For example, timeRaw 1000 and duration 0 cover only time 1000.
            boolean insideCurrentAtom = currentAtom != null
                && currentTime >= currentAtom.timeRaw
                && currentTime < currentAtom.timeRaw + Math.max(1, currentAtom.duration);
            if (!insideCurrentAtom) {
                long timeAtAtom = currentTime;
                long foundRowId = findRowIdAtTime(table, sensor, timeAtAtom);
                // A found id of 0 or less means no row; the same id as the current row means
                // nothing to switch.
                if (foundRowId > 0 && foundRowId != rowId) {
                    SensorAtom found = ((SensorTable) table).getAtom(sensor, foundRowId);
                    if (found != null) {
                        rowId = foundRowId;
                        // lastLoadedRowId moves together with rowId, so the next tick does not
                        // treat this switch as a new row and seek the clip back to its start.
                        lastLoadedRowId = foundRowId;
                        currentAtom = found;
                        updateTitle();
                        final SensorAtom atFinal = found;
                        showAtom(table, sensor, atFinal);
                    }
                }
            }
        }

        // Session changed — refresh the form with the current atom
        if (sessionMainChanged || sessionSecondaryChanged) {
            // With no atom loaded, the session values stay old, so the form refresh is retried
            // once an atom exists.
            if (currentAtom != null) {
                lastSessionMain = sessionMain;
                lastSessionSecondary = sessionSecondary;
                final SensorAtom atomAtSession = currentAtom;
                // The atom is copied into a final local because currentAtom may change before the
                // FX thread runs this.
                Platform.runLater(() -> form.setAtom(atomAtSession));
            }
        }
    }

    private void showAtom(SensorTable<?, ?> table, Sensor sensor, SensorAtom atom) {
        // findTimeOffset looks up the neighbours of the atom with this row id; neighbours are
        // counted as present only when the returned id is greater than 0.
        long prevId = findAdjacentRowId(table, sensor, rowId, -1);
        long nextId = findAdjacentRowId(table, sensor, rowId, 1);
        // Form and footer are JavaFX nodes, so they are updated on the FX thread; onRefresh may
        // run elsewhere.
        Platform.runLater(() -> {
            form.setAtom(atom);
            footer.updateStatus(rowId, sensorTypeKey, prevId > 0, nextId > 0);
        });
    }

    
    /**
     * Atom shown in the form; null until the first row loads successfully.
     */
    private SensorAtom currentAtom;

    private static long findRowIdAtTime(SensorTable<?, ?> table, Sensor sensor, long time) {
        return ((SensorTable) table).findNearestTime(sensor, time);
    }

    private static long findAdjacentRowId(SensorTable<?, ?> table, Sensor sensor, long rowId, int direction) {
        // Raw cast so findTimeOffset can be called on a wildcard-typed table.
        return ((SensorTable) table).findTimeOffset(sensor, rowId, direction);
    }

    private static SensorAtom findAtomAtTime(SensorTable<?, ?> table, Sensor sensor, long time) {
        return ((SensorTable) table).getAtom(sensor, time);
    }

    private void updateTitle() {
        String table = sensorTypeKey;
        SourceNode node = getProject() == null ? null
                : ((FolderSource) getProject().getRoot()).findById(sourceId);
        String source = node == null ? String.valueOf(sourceId) : node.getTitle();
        String templ = titleTemplate.get();
        // Fallback when no localized template exists; each placeholder is replaced everywhere it
        // appears.
        if (templ == null) templ = "{table} · {source} · #{row}";
        String out = templ
                .replace("{table}", table)
                .replace("{source}", source)
                .replace("{row}", String.valueOf(rowId));
        // The tab's label shows the title, so it is set on the FX thread; onRefresh runs elsewhere.
        Platform.runLater(() -> title.set(out));
    }

    /**
     * Creates the SplitPane (form | preview) and the footer (prev/next).
     */
    private void buildLayout() {
        // 1. Form (left)
        form = new SensorAtomForm(sensorTypeKey);
        ScrollPane formScroll = new ScrollPane(form.getNode());
        formScroll.setFitToWidth(true);

        // 2. Mixel preview (right) — mixel is null until loadSource
        SourceNode source = ((FolderSource) getProject().getRoot()).findById(sourceId);
        // Placeholder preview with no mixel; loadSource swaps it for one bound to the real mixel.
        previewPane = new DbSensorRowPreview(source, null);

        // 3. SplitPane
        SplitPane split = new SplitPane(formScroll, previewPane.getView());
        // Set before the footer exists; only the divider listener stays registered.
        applyDividerPosition(split);

        // 4. Footer (prev/next)
        footer = new SensorRowFooter();
        footer.setOnPrev(() -> moveRow(-1));
        footer.setOnNext(() -> moveRow(1));

        // 5. Root
        root.setCenter(split);
        VBox bottom = new VBox(new Separator(), footer.getNode());
        root.setBottom(bottom);
    }

    /**
     * Resolves the source, creates a ClipState + SourceNodeGroup, restores the saved
     * mixel layout (or applies the template), attaches the controllers and starts
     * polling for unsaved changes.
     */
    private void loadSource() {
        Project p = getProject();
        SourceNode source = ((FolderSource) p.getRoot()).findById(sourceId);
        if (source == null) {
            logger.warn("Source not found: {}", sourceId);
            return;
        }

        // With no source, this method returns early, so timeSource and mixel stay null and
        // onRefresh and save do nothing.
        timeSource = new ClipState(source, true);
        mixel = new SourceNodeGroup(timeSource);
        mixel.getName().set(source.getTitle());
        mixel.getVisibleBackground().set(true);

        previewPane = new DbSensorRowPreview(source, mixel);
        ((SplitPane) root.getCenter()).getItems().set(1, previewPane.getView());

        MixelProvider mixelDb = p.getMixelModelDb();
        JSONObject json = parseMixelJson(mixelDb.findByType(source, "dbpreview"));
        // A saved "dbpreview" layout wins; the "source" layout is used only when it is missing or
        // unreadable.
        if (json == null) json = parseMixelJson(mixelDb.findByType(source, "source"));
        if (json != null) {
            mixel.fromJSON(json);
        } else {
            MixelTemplateFactory.reportMissingTemplate(mixel, source);
        }

        displayGroup = new MixelController(p, new MixelTitleKeys(), mixel);
        displayGroup.refresh();

        canvasController = new DevicePanel(p, mixel);
        addChildren(canvasController);
        previewPane.setMixelPlayer(canvasController.getPane());

        previewPane.bindControls(needToSave, this::save, autoSaveEnabled);

        new MixelMouseHandler(displayGroup, canvasController.getMixelCanvasSeed());

        MixelBrowserLauncher.showOnce();

        // Poll the mixel for unsaved changes
        scheduleRepeating(50L, () -> {
            // Polling and save both lock the mixel, so a save never runs while a diff is being
            // taken.
            synchronized (mixel) {
                pollChanges();
            }
        });
    }

    /**
     * Compares the current mixel state with {@link #lastState} whenever the mixel
     * session changed since the last poll, and updates {@link #needToSave} on the FX
     * thread. With autosave enabled, saves once {@link #AUTOSAVE_DELAY_MS}
     * milliseconds have passed since the last detected change.
     */
    private void pollChanges() {
        if (mixel == null) return;

        long session = mixel.getSession();

        // First poll: initialise baseline, no comparison
        if (lastState == null) {
            // Sets the baseline on the first poll, so loading the layout itself never counts as
            // unsaved.
            stateSession = session;
            lastState = mixel.getState();
            return;
        }

        // Compare only when the session changed since the last poll
        if (stateSession != session) {
            stateSession = session;
            com.dradara.layer.Mixel.MixelState current = mixel.getState();
            boolean hasChanges = mixel.getMixelChanges(current, lastState).hasChanged("saveable");

            if (needToSave.get() != hasChanges) {
                // Written only when the value changes, and on the FX thread because bound controls
                // listen to it.
                Platform.runLater(() -> needToSave.set(hasChanges));
            }

            if (hasChanges) {
                // Both branches restart the timer, so autosave waits 500 ms after the latest
                // change, not the first.
                if (dirtySince == 0) dirtySince = System.currentTimeMillis();
                else dirtySince = System.currentTimeMillis();
            } else {
                dirtySince = 0;
            }
        }

        // Autosave 500 ms after the last change
        if (dirtySince != 0 && autoSaveEnabled.get()) {
            long elapsed = System.currentTimeMillis() - dirtySince;
            if (elapsed >= AUTOSAVE_DELAY_MS) {
                save();
                dirtySince = 0;
            }
        }
    }

    /**
     * Persists the mixel state for the bound source as its "dbpreview" record.
     * Synchronizes on {@link #mixel} to avoid conflict with polling. After
     * saving, {@link #lastState} is updated to the current snapshot, so the
     * following {@link #pollChanges} finds no changes.
     */
    @Override
    public void save() {
        if (mixel == null) return;
        SourceNode source = ((FolderSource) getProject().getRoot()).findById(sourceId);
        if (source == null) return;
        synchronized (mixel) {
            MixelProvider mixelDb = getProject().getMixelModelDb();
            com.dradara.project.model.Mixel record =
                    mixelDb.findByType(source, "dbpreview");
            if (record == null) {
                record = new com.dradara.project.model.Mixel(source, "dbpreview");
            }
            JSONObject json = mixel.toJSON();
            record.getDataAttr().set(json.toString());
            mixelDb.save(record);
            // Update baseline for the next poll cycle
            lastState = mixel.getState();
            // Session 0 forces the next poll to compare against the new baseline and clear
            // needToSave.
            stateSession = 0;
            // Called while holding the mixel lock; Java locks are reentrant, so the nested poll
            // does not block.
            pollChanges();
        }
    }

    @Override
    public ReadOnlyBooleanProperty needToSaveProperty() {
        return needToSave;
    }

    /**
     * Restores the persisted divider position of the SplitPane and writes every
     * later change of the first divider back to {@link #dividerPosition}.
     *
     * <p>Falls back to {@link #DEFAULT_DIVIDER_POSITION} if the persisted
     * value is outside the open range (0, 1).
     */
    private static void applyDividerPosition(SplitPane split) {
        double pos = dividerPosition.get();
        // Stored values of 0, 1 or beyond fall back to 0.4, so neither side of the split
        // collapses.
        if (pos <= 0 || pos >= 1) pos = DEFAULT_DIVIDER_POSITION;
        split.setDividerPositions(pos);

        // Only the first divider is saved; this split has two items and so one divider.
        if (!split.getDividers().isEmpty()) {
            split.getDividers().get(0).positionProperty()
                    .addListener((obs, oldV, newV) -> {
                        if (newV != null) dividerPosition.set(newV.doubleValue());
                    });
        }
    }

    private static JSONObject parseMixelJson(com.dradara.project.model.Mixel record) {
        if (record == null) return null;
        try {
            String data = record.getDataAttr().get();
            // An empty or null payload counts as no layout, just like a missing record.
            if (data == null || data.isEmpty()) return null;
            return new JSONObject(data);
        } catch (Exception e) {
            logger.error("Failed to parse mixel JSON: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Finds the adjacent row and moves the ClipState time to that row's start time.
     */
    private void moveRow(int direction) {
        SensorTable<?, ?> table = SensorRegistry.find(sensorTypeKey);
        Sensor sensor = findSensor();
        if (table == null || sensor == null || timeSource == null) return;
        long adjacentRowId = findAdjacentRowId(table, sensor, rowId, direction);
        // Only 0 stops the move here; negative ids go on to getAtom.
        if (adjacentRowId == 0) return;
        SensorAtom atom = ((SensorTable) table).getAtom(sensor, adjacentRowId);
        if (atom == null) return;
        // Only the clip time moves; the next refresh tick picks the row at that time and loads it.
        timeSource.getTime().set(atom.timeRaw);
    }

    private Sensor findSensor() {
        SourceNode source = ((FolderSource) getProject().getRoot()).findById(sourceId);
        return source != null ? source.getSensorList().getByType(sensorTypeKey) : null;
    }

    // ── Public API ──

    public final void setRowId(long newRowId) {
        // Same id is ignored, so the title and version are not touched.
        if (rowId == newRowId) {
            return;
        }
        this.rowId = newRowId;
        this.updateTitle();
        this.rowVersion++;
    }

    public String getSensorTypeKey() { return sensorTypeKey; }
    public long getSourceId() { return sourceId; }
    public long getRowId() { return rowId; }

    // ── Content contract ──

    @Override
    public BorderPane getPane() { return root; }

    @Override
    public String getPageId() {
        // Contains the row id, so the page id changes whenever the editor moves to another row.
        return sensorTypeKey + ":" + sourceId + ":" + rowId;
    }

    @Override
    public String getPageName() {
        return PAGE_NAME;
    }

    // ── Header contract ──

    @Override
    public ReadOnlyStringProperty titleProperty() {
        return title;
    }

    // ── Mixel contract ──

    @Override
    public com.dradara.layer.Mixel getMixel() { return mixel; }

    @Override
    public DisplayPage getDisplayGroup() { return displayGroup; }

    @Override
    public MixelCanvasView getMixelCanvasSeed() {
        return canvasController == null ? null : canvasController.getMixelCanvasSeed();
    }

    // ── Dispose ──

    @Override
    public final void dispose() {
        // Save pending changes before closing
        if (needToSave.get()) {
            // Save errors are logged so the rest of disposal still runs.
            try {
                save();
            } catch (Exception e) {
                logger.error("Final save on dispose failed: {}", e.getMessage(), e);
            }
        }
        if (canvasController != null) {
            canvasController.dispose();
            canvasController = null;
        }
        if (mixel != null) {
            // Cleared after the final save, which needs the mixel; save and onRefresh return early
            // once it is null.
            mixel.reset();
            mixel = null;
        }
    }
}

/*
 * Drives a running JavaFX main window through its center tabs: the source editor, the device
 * editor, the sensor table and row editor, template application and video export. openWindow runs
 * once for the class and builds a temporary project: a plugin jar made from the speed plugin's
 * classes, a 4 s clip, a GPX file, and a video source row with four speed atoms. It then opens
 * that project in the shared window, starting the window first if this JVM has none. The tests
 * share the static window, project and video fields, and
 * openTabsComeBackWhenTheProjectIsOpenedAgain replaces project and video, so later tests see the
 * reopened ones. UI work goes through fx, which runs on the FX thread and waits at most 15 s.
 * State is waited for with until, which polls every 50 ms for at most 15 s, and controls are
 * picked with find, a depth-first walk of the scene graph.
 */
package com.dradara.desktop.editors;

import static org.junit.jupiter.api.Assertions.*;

import com.dradara.desktop.DesktopFx;
import com.dradara.clip.ClipInfo;
import com.dradara.clip.ClipState;
import com.dradara.clip.indicator.IndicatorNode;
import com.dradara.desktop.action.SourceActions;
import com.dradara.desktop.app.IdentifiedPage;
import com.dradara.desktop.SourceNodeGroup;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.datetime.IconButton;
import com.dradara.desktop.datetime.TimeFieldBox;
import com.dradara.desktop.dbeditor.row.DbSensorRowEditor;
import com.dradara.desktop.dbsensor.DbSensorTable;
import com.dradara.desktop.editor.field.figure.ContainerLayer;
import com.dradara.desktop.renderlog.DeviceEditor;
import com.dradara.desktop.renderlog.PageTabs;
import com.dradara.desktop.renderlog.SourceEditorPage;
import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.task.queue.Task;
import com.dradara.desktop.tasks.render.VideoRenderTask;
import com.dradara.layer.Layer;
import com.dradara.plugin.build.JarWriter;
import com.dradara.preview.PreviewRequest;
import com.dradara.project.Project;
import com.dradara.render.SpeedPlugin;
import com.dradara.sdk.SourceType;
import com.dradara.sdk.data.SensorAtom;
import com.dradara.sdk.data.SpeedSensorAtom;
import com.dradara.sensor.Device;
import com.dradara.sensor.GpxSource;
import com.dradara.sensor.SpeedSensor;
import com.dradara.sensor.VideoSource;
import com.dradara.sensor.db.RenderLogDb;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.cydebex.core.state.Time;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The center tabs of the running main window: source editor, device editor, sensor tables, templates, video export. */
class EditorJobsTest {

    /**
     * Static, so JUnit creates it once for the class and removes it after all tests; the project,
     * plugin jar, clip, track, templates and export all live under it.
     */
    @TempDir
    static Path dir;
    /**
     * Set on the FX thread in openWindow when no window exists yet; otherwise it is the instance
     * already running in this JVM.
     */
    static MainWindow window;
    /**
     * Read by every test and replaced when a test reopens the project, so the order of tests
     * decides which project instance the others see.
     */
    static Project project;
    static VideoSource video;

    /** A project with a 4 s video whose speed reads 100..400 per second, and a GPX track of 10 points 5 s apart to import, opened in the window with the test plugin. */
    @BeforeAll
    static void openWindow() throws Exception {
        // This directory is added to the window's plugin dirs here, and closeProject drops it
        // again by restoring the paths from the settings.
        Path plugins = dir.resolve("plugins");
        Map<String, byte[]> classes = new HashMap<>();
        // getNestMembers returns the plugin class together with its nested classes. Each class
        // file is read from the classpath by its name with dots turned into slashes, so a.b.C is
        // read from /a/b/C.class.
        for (Class<?> c : SpeedPlugin.class.getNestMembers()) {
            classes.put(c.getName(), SpeedPlugin.class.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class").readAllBytes());
        }
        JarWriter.writeJar(plugins.resolve("speed.jar"), classes, SpeedPlugin.class.getName());
        // 40 frames at 10 fps give 4 s of video, which matches the 4_000 ms duration stored on the
        // source row below.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(dir.resolve("clip.mp4").toFile(), 640, 360)) {
            recorder.setFrameRate(10);
            recorder.start();
            for (int i = 0; i < 40; i++) {
                recorder.record(new Frame(640, 360, Frame.DEPTH_UBYTE, 3));
            }
        }
        StringBuilder gpx = new StringBuilder("<gpx><trk><trkseg>");
        // Each point's latitude gets its index appended, so the points differ, and their times are
        // 5 s apart; the ten points span 45 s.
        for (int i = 0; i < 10; i++) {
            gpx.append("<trkpt lat=\"55.7").append(i).append("\" lon=\"37.6\"><time>")
                    .append(Instant.ofEpochSecond(1_714_557_600L + 5 * i)).append("</time></trkpt>");
        }
        // The track is only written to disk here and never put into the source db; the tests find
        // it later by file, after the window's second processor has emptied its queue.
        Files.writeString(dir.resolve("ride.gpx"), gpx.append("</trkseg></trk></gpx>"));
        Project setup = new Project(dir.resolve("trip.vtproj").toString());
        setup.validate();
        // Fully qualified because the simple name VideoSource already refers to the imported
        // sensor-side class.
        var row = new com.dradara.project.model.VideoSource();
        row.getTypeAttr().set("video");
        row.getFolderAttr().set("");
        row.getFileNameAttr().set("clip");
        row.getExtAttr().set("mp4");
        // With time 1_000 and duration 4_000 the clip covers raw times 1 000 to 5 000 ms; the
        // source editor test expects the time field to start at 1 000.
        row.getTimeRawAttr().set(1_000L);
        row.getDurationAttr().set(4_000L);
        setup.getSourceDb().insert(row);
        // Read back from the db so the row carries the id it got on insert; stored.getId() is
        // later used to find the source in the opened project.
        row = (com.dradara.project.model.VideoSource) setup.getSourceDb().findByFolder(setup.getRoot()).get(0);
        VideoSource stored = new VideoSource(setup, setup.getRoot(), row);
        var sensors = setup.getSourceDb().getSensorsDb();
        SpeedSensor speed = sensors.createSensor(stored, "speed");
        // atom sets index i, raw time 1 000·(i+1) and duration 1 000, so the four atoms cover 1 s
        // to 5 s one second each; the next line gives them speeds 100, 200, 300 and 400.
        SpeedSensorAtom[] speeds = new SpeedSensorAtom[4];
        for (int i = 0; i < 4; i++) {
            speeds[i] = atom(new SpeedSensorAtom(), i);
            speeds[i].speed = 100 * (i + 1);
        }
        // The sensor is inserted first and the atoms are then inserted against it.
        sensors.insertSensor(speed);
        speed.getSpeedSensorDataDb().insertAtoms(speed, speeds);

        window = MainWindow.getInstance();
        if (window == null) {
            // the first desktop test of this JVM starts the window, with settings of its own
            DesktopFx.toolkit();
            AppSettings.autoUpdateCheckProperty().set(AppSettings.UpdateCheckMode.NONE);
            // window is assigned inside the FX call, and fx waits for that call, so window is set
            // once this line returns.
            fx(() -> (window = new MainWindow(new Stage(), null)).start());
        }
        // The tab pane manager may appear only after start has returned, and open and page
        // dereference it.
        until(() -> window.getTabPaneManager() != null);
        window.getPlagins().addPluginDirs(List.of(plugins));
        // Rescanning after adding the directory loads the plugin from the jar before the project
        // opens and before any layer is created by uid.
        window.getPlagins().rescan();
        // project is assigned on the FX thread in the same way as window above.
        fx(() -> window.setProject(project = Project.openProject(setup.getURI())));
        // The project's source tree fills in after opening, so this polls until the stored source
        // can be found by its id.
        until(() -> project.getRoot().findById(stored.getId()) != null);
        video = (VideoSource) project.getRoot().findById(stored.getId());
        // The editors start from the project's video and GPX templates: the speed bar.
        until(() -> video.getVideoSize().getWidth() == 640);
        Files.writeString(dir.resolve("video.vttp"), template("test.speed.bar"));
        // The GPX template is a byte copy of the video template, so both source types start with
        // the same single bar layer.
        Files.copy(dir.resolve("video.vttp"), dir.resolve("gpx.vttp"));
    }

    /** A template as File › Export › Template writes it: a mixel of the video with these indicator layers. */
    private static String template(String... indicators) {
        ClipInfo mixel = new ClipInfo(new ClipState(video, false));
        for (String uid : indicators) {
            // Layers are created through the mixel's player in argument order, and each joins the
            // children before its auto layout is applied.
            Layer layer = mixel.getPlayer().createLayer(uid);
            mixel.getChilds().add(layer);
            layer.applyAutoLayout();
        }
        return mixel.toJSONWithMaket(true).toString(2);
    }

    @AfterAll
    static void closeProject() throws Exception {
        // The project is closed before the plugin paths are reset to the settings' paths, and the
        // rescan then drops the temporary plugin, leaving the shared window as other tests expect.
        fx(() -> window.setProject(null));
        window.getPlagins().setPluginsPaths(AppSettings.getPluginsPaths());
        window.getPlagins().rescan();
    }

    /**
     * For example, i = 2 gives index 2, raw time 3 000 and duration 1 000.
     */
    private static <T extends SensorAtom> T atom(T atom, int i) {
        atom.index = i;
        atom.timeRaw = 1_000L * (i + 1);
        atom.duration = 1_000L;
        return atom;
    }

    @Test
    void sourceEditorPlaysSeeksAndEditsItsOverlay() throws Exception {
        SourceEditorPage page = open(tabs -> tabs.openSource(video.getId()), SourceEditorPage.class);
        // The first child is the bar layer that the video template put into the mixel.
        Layer bar = page.getMixel().getChilds().get(0);
        ClipState player = (ClipState) page.getMixel().getPlayer();

        TimeFieldBox time = find(page.getPane(), TimeFieldBox.class, 0);
        ZoneId zone = ZoneId.of(time.timeZoneIdProperty().get());
        // The expected value is 1 000 ms converted in the field's own time zone, so the check does
        // not depend on the JVM's default zone.
        until(() -> LocalTime.ofInstant(Instant.ofEpochMilli(1_000), zone).equals(time.valueProperty().get()));
        fx(() -> time.setValue(LocalTime.ofInstant(Instant.ofEpochMilli(3_000), zone)));
        // The seek is checked right after fx returns, so setting the field must move the player
        // before the FX call ends.
        assertEquals(3_000, player.getTime().get());
        List<IconButton> buttons = findAll(page.getPane(), IconButton.class);
        // The third button from the end is taken as play; it is fired once to start playback and
        // again after the time passes 3 100 ms to stop it.
        IconButton play = buttons.get(buttons.size() - 3);
        fx(play::fire);
        until(() -> player.getTime().get() > 3_100);
        fx(play::fire);

        Canvas canvas = page.getMixelCanvasSeed().getCanvas();
        // Pressing and releasing at point (100, 40) inside the bar selects it before it is
        // dragged.
        Point2D inside = at(canvas, bar, 100, 40);
        mouse(canvas, MouseEvent.MOUSE_PRESSED, inside);
        mouse(canvas, MouseEvent.MOUSE_RELEASED, inside);
        until(() -> page.getMixelManager().getSelectedLayer() == bar);
        double x = bar.getPositionInParent().getX(), width = bar.getSize().getWidth();
        // A drag of 40 mixel pixels must move the bar by 40 along x, give or take 1.
        drag(canvas, inside, 40);
        assertEquals(x + 40, bar.getPositionInParent().getX(), 1);
        // Pressing 2 px inside the bottom-right corner and dragging left by 100 resizes the bar
        // instead of moving it, so the width drops by 100.
        drag(canvas, at(canvas, bar, width - 2, bar.getSize().getHeight() - 2), -100);
        assertEquals(width - 100, bar.getSize().getWidth(), 1);

        // The X editor of the selected layer's position display is a spinner; a value set in its
        // factory reaches the model before fx returns.
        var positionX = ((ContainerLayer<?>) page.getMixelManager().getSelected()).getPositionInParentDisplay().getXValueDisplay();
        fx(() -> ((Spinner<Integer>) positionX.getEditor()).getValueFactory().setValue(300));
        assertEquals(300, bar.getPositionInParent().getX());
        Point2D red = at(canvas, bar, 5, 5);
        // Polls snapshots of the canvas until the pixel 5 px inside the moved bar's corner reads
        // red. sceneToLocal turns the scene point back into canvas pixels.
        until(() -> fx(() -> canvas.snapshot(null, null).getPixelReader()
                .getColor((int) canvas.sceneToLocal(red).getX(), (int) canvas.sceneToLocal(red).getY())).equals(Color.RED));
    }

    @Test
    void deviceCardIsSavedAndTheDeviceAttachedToTheSource() throws Exception {
        Device camera = project.getDeviceManager().createDevice("camera", SourceType.VIDEO);
        project.getDeviceManager().saveDevice(camera);
        DeviceEditor page = open(tabs -> tabs.openDevice(camera.getLocalId()), DeviceEditor.class);
        fx(() -> find(page.getPane(), TextField.class, 0).setText("Action cam"));
        // The second field takes seconds: -5 is stored as an offset of -5 000 ms.
        fx(() -> find(page.getPane(), TextField.class, 1).setText("-5"));
        until(() -> page.needToSaveProperty().get());
        fx(page::save);
        // The device is read from a freshly opened copy of the project, so the check covers what
        // was saved rather than the objects in memory.
        Device stored = Project.openProject(project.getURI()).getDeviceManager().findDeviceByLocalId(camera.getLocalId());
        assertEquals("Action cam", stored.getTitle().get());
        assertEquals(-5_000, stored.getSetupTime().getOffset().get());
        // The page's second combo box holds the source the device is shown with, which must be the
        // shared video instance.
        assertSame(video, fx(() -> find(page.getPane(), ComboBox.class, 1).getValue()));

        // a hint added through its dialog shows as a chip
        Button add = find(fx(() -> page.getPane().lookup(".tc-chip-host")), Button.class, 0);
        // Fired without waiting, because the dialog it opens stays up until answer presses OK.
        Platform.runLater(add::fire);
        answer(dialog -> find(dialog, TextField.class, 0).setText("GoPro"));
        until(() -> fx(() -> find(page.getPane(), Label.class, l -> "GoPro".equals(l.getText()))) != null);

        open(tabs -> tabs.openSource(video.getId()), SourceEditorPage.class);
        // Attaching acts on the selected source editor, which is why the video's editor is opened
        // first.
        Platform.runLater(() -> window.getActions().fire(SourceActions.ATTACH_DEVICE_KEY, null));
        answer(dialog -> find(dialog, ComboBox.class, 0).getSelectionModel().select(camera));
        // Done once the video reports the camera's local id as its device for the VIDEO type.
        until(() -> Long.valueOf(camera.getLocalId()).equals(video.getDeviceIdByType(SourceType.VIDEO)));
    }

    @Test
    void aNewDateKeepsTheStoredTimeOfDay() {
        Time start = new Time(Instant.parse("2024-05-06T13:45:30Z").toEpochMilli());
        // Changing only the date through the display keeps the stored UTC time of day and moves
        // the instant to the new day.
        new TimeValueItem(start, "UTC").getDateDisplay().set(LocalDate.of(2024, 7, 1));
        assertEquals(Instant.parse("2024-07-01T13:45:30Z").toEpochMilli(), start.get());
    }

    /** The rows of the GPX track imported when the project opened, without a reopen. */
    @Test
    void importedTrackRowsArePagedOpenedSteppedAndTheirPreviewSaved() throws Exception {
        // The track is imported by the window's second processor, so the test waits for its queue
        // to empty before looking the track up.
        until(() -> window.getProcessorSecond().queueSize() == 0);
        GpxSource ride = (GpxSource) project.getRoot().getChilds().findByFile(dir.resolve("ride.gpx").toFile());
        List<SensorAtom> rows = rows(open(tabs -> tabs.openDbSensorTable("geo", ride.getId()), DbSensorTable.class));

        DbSensorRowEditor row = open(tabs -> tabs.openDbSensorRow("geo", ride.getId(), rows.get(1).id), DbSensorRowEditor.class);
        // The row editor is ready once its mixel exists and its player time equals the raw time of
        // the opened row.
        until(() -> row.getMixel() != null && row.getMixel().getPlayer().getTime().get() == rows.get(1).timeRaw);
        // "›" steps to the next row and "‹" back, and step waits until the editor shows the
        // expected row id.
        step(row, "›", rows.get(2).id);
        step(row, "‹", rows.get(1).id);

        // Hiding the first layer marks the editor as needing a save; save stores the mixel under
        // the type dbpreview.
        row.getMixel().getChilds().get(0).getVisible().set(false);
        until(() -> row.needToSaveProperty().get());
        fx(row::save);
        // The saved JSON is loaded into a fresh mixel over the track, so the check reads the
        // stored data and not the editor's own layers.
        ClipInfo saved = new ClipInfo(new ClipState(ride, false));
        saved.fromJSON(new JSONObject(project.getMixelModelDb().findByType(ride, "dbpreview").getDataAttr().get()));
        assertFalse(saved.getChilds().get(0).getVisible().get());
    }

    /** The player, table and row editor left open come back and work when the project is opened again, as at start. */
    @Test
    void openTabsComeBackWhenTheProjectIsOpenedAgain() throws Exception {
        until(() -> window.getProcessorSecond().queueSize() == 0);
        long ride = project.getRoot().getChilds().findByFile(dir.resolve("ride.gpx").toFile()).getId();
        open(tabs -> tabs.openSource(ride), SourceEditorPage.class);
        List<SensorAtom> rows = rows(open(tabs -> tabs.openDbSensorTable("geo", ride), DbSensorTable.class));
        open(tabs -> tabs.openDbSensorRow("geo", ride, rows.get(1).id), DbSensorRowEditor.class);

        // Reopens the project from the path in the settings, as happens at startup; the three tabs
        // must be restored from that alone.
        fx(() -> window.setProject(project = Project.openProject(AppSettings.lastOpenedProjectProperty().get())));
        // Page ids are "geo:<track id>:<row id>" for a row editor, "geo:<track id>" for a table
        // and the plain id for a source editor.
        until(() -> page(DbSensorRowEditor.class, "geo:" + ride + ":" + rows.get(1).id) != null);
        // The old video object belongs to the closed project, so it is looked up again for the
        // tests that run after this one.
        video = (VideoSource) project.getRoot().findById(video.getId());
        assertNotNull(page(SourceEditorPage.class, String.valueOf(ride)));
        assertEquals(rows.size(), rows(page(DbSensorTable.class, "geo:" + ride)).size());
        DbSensorRowEditor row = page(DbSensorRowEditor.class, "geo:" + ride + ":" + rows.get(1).id);
        until(() -> row.getMixel() != null && row.getMixel().getPlayer().getTime().get() == rows.get(1).timeRaw);
        step(row, "›", rows.get(2).id);
    }

    @Test
    void appliedTemplateReplacesTheLayers() throws Exception {
        Files.createDirectories(dir.resolve("templates"));
        // A two-layer template, bar then frame, is written to the project's templates directory.
        Files.writeString(dir.resolve("templates/two.vttp"), template("test.speed.bar", "test.speed.frame"));

        SourceEditorPage page = open(tabs -> tabs.openSource(video.getId()), SourceEditorPage.class);
        Platform.runLater(() -> window.getActions().fire(SourceActions.TEMPLATE_APPLY_KEY, null));
        // The last entry of the dialog's template list is chosen.
        answer(dialog -> find(dialog, ComboBox.class, 0).getSelectionModel().selectLast());
        // Applying replaces the single bar layer, so there are exactly two layers afterwards and
        // the second is the frame.
        until(() -> page.getMixel().getChilds().size() == 2);
        assertEquals("test.speed.frame", ((IndicatorNode) page.getMixel().getChilds().get(1)).getIndicatorWrap().getUID());
    }

    @Test
    void videoExportWritesTheFileAndItsRenderLogEntry() throws Exception {
        SourceEditorPage page = open(tabs -> tabs.openSource(video.getId()), SourceEditorPage.class);
        File out = dir.resolve("export.mov").toFile();
        // The render works on a copy built from a duplicated player and the mixel's JSON, so the
        // page's own mixel is not rendered directly.
        SourceNodeGroup copy = new SourceNodeGroup(((ClipState) page.getMixel().getPlayer()).duplicate(false));
        copy.fromJSON(page.getMixel().toJSON());
        VideoRenderTask task = new VideoRenderTask(page, project, copy, out, video.getId(), null, null, null,
                true, 640, 360, 0, 0);
        // At 5 fps over the 2 s range from the player's start, the export holds about 10 frames.
        task.setFrameRate(5);
        long start = page.getMixel().getPlayer().getPeriod().getStartTime();
        task.setRange(start, start + 2_000);
        // The task runs on the window's task processor, and its status is polled until it reports
        // FINISH_OK.
        window.getProcessorTask().addTask(task);
        until(() -> task.getStatus() == Task.Status.FINISH_OK);
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(out)) {
            grabber.start();
            assertEquals(640, grabber.getImageWidth());
            assertEquals("qtrle", grabber.getVideoCodecName());
        }
        // The render log is queried by the video's id for page 0; the first entry must describe
        // the file just written, down to its byte size.
        var entries = project.getRenderLogDb().queryRows(new RenderLogDb.RenderLogQuery(null, video.getId(), null, null), 0);
        assertEquals(PreviewRequest.RenderStatus.SUCCESS, entries.get(0).status());
        assertEquals(out.length(), entries.get(0).fileSize());
        assertEquals("qtrle", entries.get(0).codec());
    }

    // --- the window ---

    interface TabsCall {
        void open(PageTabs tabs);
    }

    /** Opens a center tab and returns its page. */
    private static <P> P open(TabsCall call, Class<P> type) throws Exception {
        PageTabs tabs = window.getTabPaneManager().getTabPaneSeed();
        // The tab is opened on the FX thread, and the selected page is then polled, since the tab
        // may appear only after the call returns.
        fx(() -> call.open(tabs));
        until(() -> type.isInstance(window.getPageSeedSelected()));
        return type.cast(window.getPageSeedSelected());
    }

    /** The open center tab's page of that type and page id, or null. */
    private static <P extends IdentifiedPage<?>> P page(Class<P> type, String id) throws Exception {
        // Runs on the FX thread because it reads the tab list. Each tab is cast to WorkspaceTab,
        // its page is kept if it has the wanted type, and the first page whose id matches is
        // returned.
        return fx(() -> window.getTabPaneManager().getTabPaneSeed().getPane().getTabs().stream()
                .map(tab -> ((PageTabs.WorkspaceTab) tab).getPage()).filter(type::isInstance).map(type::cast)
                .filter(page -> id.equals(page.getPageId())).findFirst().orElse(null));
    }

    /** The rows the sensor table shows, once it shows the 9 rows of the track. */
    @SuppressWarnings("unchecked")
    private static List<SensorAtom> rows(DbSensorTable table) throws Exception {
        // The table view is checked for null first, because it may not exist yet, and the row
        // count is read only after that.
        until(() -> fx(() -> find(table.getPane(), TableView.class, 0)) != null
                && fx(() -> find(table.getPane(), TableView.class, 0).getItems().size()) == 9);
        // Copies the items, so later changes to the table do not alter the returned list.
        return fx(() -> List.copyOf((List<SensorAtom>) find(table.getPane(), TableView.class, 0).getItems()));
    }

    /** Presses the row editor's button and waits until it shows the row. */
    private static void step(DbSensorRowEditor row, String button, long to) throws Exception {
        // Found by its text; fire does nothing while the button is disabled, so the step waits
        // until it is enabled.
        Button pressed = find(row.getPane(), Button.class, b -> button.equals(b.getText()));
        until(() -> !pressed.isDisabled());
        fx(pressed::fire);
        until(() -> row.getRowId() == to);
    }

    /** Waits for the dialog the window shows, lets the caller fill it, then presses OK. */
    private static void answer(java.util.function.Consumer<DialogPane> fill) throws Exception {
        until(() -> fx(() -> dialog() != null));
        // Filling the dialog and pressing OK happen in one FX call, so both act on the same
        // dialog.
        fx(() -> {
            fill.accept(dialog());
            ((Button) dialog().lookupButton(ButtonType.OK)).fire();
        });
    }

    private static DialogPane dialog() {
        // Scans all open windows for one whose scene root is a DialogPane; if several are open,
        // the first in the window list wins.
        return Window.getWindows().stream().map(w -> w.getScene().getRoot()).filter(DialogPane.class::isInstance)
                .map(DialogPane.class::cast).findFirst().orElse(null);
    }

    /** The scene point over the canvas of a point of the unit. */
    private static Point2D at(Canvas canvas, Layer unit, double ux, double uy) throws Exception {
        Layer mixel = unit.getParent();
        double scale = mixel.getScale().get();
        // Unit coordinates become canvas pixels as (mixel position + unit position + offset) ×
        // scale; with the mixel at 0, the unit at x 300, ux 5 and scale 0.5, x is 152.5 before the
        // conversion to scene coordinates.
        return fx(() -> canvas.localToScene((mixel.getPositionInParent().getX() + unit.getPositionInParent().getX() + ux) * scale,
                (mixel.getPositionInParent().getY() + unit.getPositionInParent().getY() + uy) * scale));
    }

    private static void mouse(Canvas canvas, javafx.event.EventType<MouseEvent> type, Point2D at) throws Exception {
        // The primary button is reported down for press and drag events and up for release, and
        // the click count is 1.
        fx(() -> Event.fireEvent(canvas, new MouseEvent(type, at.getX(), at.getY(), 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, type != MouseEvent.MOUSE_RELEASED, false, false, false, false, false, null)));
        Thread.sleep(30);
    }

    /** Presses at the point and drags it right by dx pixels of the mixel. */
    private static void drag(Canvas canvas, Point2D from, double dx) throws Exception {
        // dx is in mixel pixels, so it is multiplied by the mixel's scale to get canvas pixels;
        // the drag passes through the midpoint so that two drag events occur.
        double step = dx * ((SourceEditorPage) window.getPageSeedSelected()).getMixel().getScale().get();
        mouse(canvas, MouseEvent.MOUSE_PRESSED, from);
        mouse(canvas, MouseEvent.MOUSE_DRAGGED, from.add(step / 2, 0));
        mouse(canvas, MouseEvent.MOUSE_DRAGGED, from.add(step, 0));
        mouse(canvas, MouseEvent.MOUSE_RELEASED, from.add(step, 0));
    }

    private static <T extends Node> List<T> findAll(Node node, Class<T> type) {
        List<T> all = new java.util.ArrayList<>();
        // Each pass searches again from the root for the match at the next index, and the loop
        // stops at the first pass that finds nothing.
        for (T found; (found = find(node, type, all.size())) != null; ) {
            all.add(found);
        }
        return all;
    }

    private static <T extends Node> T find(Node root, Class<T> type, int index) {
        return find(root, type, new int[]{index}, n -> true);
    }

    private static <T extends Node> T find(Node root, Class<T> type, java.util.function.Predicate<T> test) {
        return find(root, type, new int[]{0}, test);
    }

    private static <T extends Node> T find(Node node, Class<T> type, int[] index, java.util.function.Predicate<T> test) {
        // The counter drops only on matching nodes and is shared through the array across the
        // recursion, so this returns the index-th match in depth-first pre-order; index 1 skips
        // the first match and returns the second.
        if (type.isInstance(node) && test.test(type.cast(node)) && index[0]-- == 0) {
            return type.cast(node);
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                T found = find(child, type, index, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Must not be called on the FX thread: the queued task would never run while get blocks, and
     * the call would time out. An exception thrown by the call comes back wrapped in an
     * ExecutionException.
     */
    private static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(15, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static void fx(Runnable run) throws Exception {
        fx(() -> {
            run.run();
            return null;
        });
    }

    interface Check {
        boolean ok() throws Exception;
    }

    private static void until(Check check) throws Exception {
        // The check runs before each 50 ms sleep, and the test fails with "timed out" once 15 s
        // have passed; checks that read the UI wrap that read in fx themselves.
        for (long end = System.currentTimeMillis() + 15_000; !check.ok(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }
}

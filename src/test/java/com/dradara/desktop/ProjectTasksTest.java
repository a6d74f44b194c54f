/*
 * Checks the background work that runs when a project is set on the main window. Opening a folder
 * that holds a GPX file is expected to queue exactly ten tasks on the window's second processor.
 * Each of those tasks must finish OK, and the scanner's localized title must appear in the status
 * bar. Afterwards, a zoom request on the track's geo sensor and map requests for one tile are
 * expected to run as tasks. Both the requested tile and the place data must land in the project's
 * cache directory. The second test serves map data from local stub HTTP servers.
 */
package com.dradara.desktop;

import static com.dradara.desktop.DesktopFx.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.task.queue.Task;
import com.dradara.desktop.task.queue.TaskProcessor;
import com.dradara.desktop.tasks.ScannerTask;
import com.dradara.desktop.tasks.TrackZoomTask;
import com.dradara.geo.state.ZoomLevel;
import com.dradara.osm.OSMPlacesService;
import com.dradara.osm.OSMTileService;
import com.dradara.project.Project;
import com.dradara.sensor.GeoSensor;
import com.dradara.sensor.GpxSource;
import com.dradara.sensor.SourceNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import stubs.OverpassStub;
import stubs.TileServerStub;

/** Job 3: opening a project runs its background tasks, shown in the status bar; zoom and map requests run as tasks. */
class ProjectTasksTest {

    @TempDir
    Path dir;

    @Test
    void tasksRunOnOpenAndShowInTheStatusBar() throws Exception {
        // This builds a ten-point track with points one second apart. Latitude rises by 0.0005 per
        // point from 55.75, while longitude and elevation stay fixed.
        StringBuilder gpx = new StringBuilder("<gpx><trk><trkseg>");
        for (int i = 0; i < 10; i++) {
            // Locale.ROOT keeps '.' as the decimal separator, so the lat attribute is valid XML
            // number text whatever the default locale is.
            gpx.append(String.format(Locale.ROOT, "<trkpt lat=\"%.5f\" lon=\"37.6\"><ele>100</ele><time>%s</time></trkpt>",
                    55.75 + i * 0.0005, Instant.ofEpochSecond(1_714_557_600L + i)));
        }
        Files.writeString(dir.resolve("ride.gpx"), gpx.append("</trkseg></trk></gpx>"));
        MainWindow w = DesktopFx.start();
        // The status label is found by walking the layout: the scene root is a StackPane, its
        // first child is a BorderPane, and that pane's bottom area holds the status bar. lookup
        // returns the first node with the label style class.
        Label status = fx(() -> (Label) ((BorderPane) ((StackPane) w.getStage().getScene().getRoot()).getChildren().get(0))
                .getBottom().lookup(".label"));
        // A copy-on-write list is used because the listener appends on the FX thread while the
        // test thread reads the list.
        List<String> shown = new CopyOnWriteArrayList<>();
        // Every text the label takes is recorded, because a task title may show only briefly
        // before the next one replaces it.
        fx(() -> { status.textProperty().addListener((o, old, text) -> shown.add(text)); return null; });

        // The project file sits in the same temporary folder as ride.gpx, and the check below
        // expects the opening scan to find the GPX as a child of the root.
        Project project = new Project(dir.resolve("trip.vtproj").toString());
        assertTrue(project.validate());
        fx(() -> { w.setProject(project); return null; });
        TaskProcessor tasks = w.getProcessorSecond();
        // The test expects opening a project to queue exactly ten tasks, and it waits until all
        // ten appear in the recent list.
        DesktopFx.waitFor(() -> tasks.getRecent().size() == 10);
        for (Task task : tasks.getRecent()) {
            // The task's class name is the failure message, so a failing task is named in the
            // report.
            assertEquals(Task.Status.FINISH_OK, task.getStatus(), task.getClass().getSimpleName());
        }
        assertTrue(shown.contains(w.getLocalizedString(ScannerTask.TITLE_KEY)), shown.toString());

        GpxSource ride = null;
        for (SourceNode node : project.getRoot().getChilds()) {
            if (node instanceof GpxSource g) ride = g;
        }
        assertNotNull(ride);
        // A thumbnail for the GPX source must already exist, which shows it was created by the
        // tasks run on open.
        assertNotNull(project.getThumbnailDb().getThumbnailByEntity(ride));
        GeoSensor geo = (GeoSensor) ride.getSensorList().getByType("geo");
        assertNotNull(geo);
        // A zoom request at level 12 is expected to become a TrackZoomTask at the head of the
        // recent list, where the test looks for the newest entry.
        project.getGeoZoomQueue().request(geo, new ZoomLevel(12));
        DesktopFx.waitFor(() -> tasks.getRecent().getFirst() instanceof TrackZoomTask);
        fx(() -> { w.close(); return null; });
    }

    @Test
    void mapDataAskedForWhileOpenIsDownloaded() throws Exception {
        // Port 0 lets the system pick a free port, and the real port is then read back through
        // getAddress for the URLs below.
        HttpServer tiles = TileServerStub.start(0);
        HttpServer overpass = new OverpassStub(Path.of("stubs/overpass-data.osm")).start(0);
        MainWindow w = DesktopFx.start();
        // The map URLs are set after the window starts but before the project is set, so the tasks
        // and services started on open use the stubs.
        AppSettings.osmTileUrlProperty().set("http://127.0.0.1:" + tiles.getAddress().getPort() + "/{z}/{x}/{y}.png");
        AppSettings.overpassUrlProperty().set("http://127.0.0.1:" + overpass.getAddress().getPort() + "/api/interpreter");
        Project project = new Project(dir.resolve("map.vtproj").toString());
        assertTrue(project.validate());
        fx(() -> { w.setProject(project); return null; });
        DesktopFx.waitFor(() -> w.getProcessorSecond().getRecent().size() == 10);

        // This asks for town places in tile 12/2139/1440 and then fetches the same tile image with
        // a blocking call.
        OSMPlacesService.instance().getPlaces(12, 2139, 1440, Set.of("town"));
        assertNotNull(OSMTileService.instance().getTileBlocking(12, 2139, 1440, 10_000).getImage());
        // Downloaded map data is cached under the open project's cache directory, inside an osm
        // folder.
        Path osm = project.getCacheDirectory().toPath().resolve("osm");
        assertTrue(Files.isRegularFile(osm.resolve("tiles/12/2139/1440.png")));
        // The place data file is polled for rather than checked once, since it is expected to be
        // written some time after getPlaces returns.
        DesktopFx.waitFor(() -> Files.isRegularFile(osm.resolve("vector/12/2139/1440.place-town.geojson")));
        fx(() -> { w.close(); return null; });
        // stop(0) shuts the stub servers down without waiting for open exchanges.
        tiles.stop(0);
        overpass.stop(0);
    }
}

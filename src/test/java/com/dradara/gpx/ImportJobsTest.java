/*
 * Builds one project in a class-wide temporary folder: a twenty-point GPX track, a 300-row
 * telemetry CSV in a logs subfolder, a ten-frame MP4 and a JPEG, and scans it once before any test
 * runs. Each test then runs one importer or task against that shared project and checks the nodes
 * and stored data it leaves. Tests that need the GPX channels call importedGpx themselves, so they
 * do not depend on test order. Nodes are found through child, which looks only at a folder's
 * direct children.
 */
package com.dradara.gpx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradara.geo.state.ZoomLevel;
import com.dradara.geoimport.ScanStatus;
import com.dradara.project.Project;
import com.dradara.project.devices.DeviceManager;
import com.dradara.sdk.SourceType;
import com.dradara.sensor.Device;
import com.dradara.sensor.DistanceSensor;
import com.dradara.sensor.FileSource;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.GeoSensor;
import com.dradara.sensor.GpxSource;
import com.dradara.sensor.ImageSource2;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.TelemigerSource;
import com.dradara.sensor.VideoSource;
import com.dradara.track.image.ImageRenderer;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import javax.imageio.ImageIO;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The importers fill a project made in a temporary folder from small files written here. */
class ImportJobsTest {

    static final long T0 = 1_714_557_600_000L; // 2024-05-01T10:00:00Z
    /**
     * Used both to write the CSV and to check the imported point count.
     */
    static final int TMG_ROWS = 300;

    @TempDir
    static Path dir;
    static Project project;

    /**
     * Every file is written before the scanner runs, so one scan sees them all.
     */
    @BeforeAll
    static void makeProject() throws Exception {
        // The creator text contains the words the device test later uses as a match hint.
        StringBuilder gpx = new StringBuilder("<gpx creator=\"Garmin Edge 530\"><trk><trkseg>");
        for (int i = 0; i < 20; i++) {
            // Locale.ROOT keeps the decimal point a dot on any machine; points step 0.0005° in
            // latitude and longitude, one second apart, with elevation rising one metre per point.
            gpx.append(String.format(java.util.Locale.ROOT, "<trkpt lat=\"%.5f\" lon=\"%.5f\"><ele>%d</ele><time>%s</time>"
                    + "<extensions><atemp>%d</atemp></extensions></trkpt>", 55.75 + i * 0.0005, 37.6 + i * 0.0005,
                    100 + i, java.time.Instant.ofEpochMilli(T0 + i * 1000L), 20 + i % 3));
        }
        Files.writeString(dir.resolve("ride.gpx"), gpx.append("</trkseg></trk></gpx>"));

        // The header names each column; wheel_rpm:front is expected to become a wheel channel
        // named front, as the TMG test checks.
        StringBuilder tmg = new StringBuilder("time_raw_ms,geo_latitude,geo_longitude,geo_altitude,wheel_rpm:front,temperature_c\n");
        for (int i = 0; i < TMG_ROWS; i++) {
            // Rows are 500 ms apart, so 300 rows span 149.5 s.
            tmg.append(String.format(java.util.Locale.ROOT, "%d,%.5f,%.5f,%d,%d,%d\n", T0 + i * 500L,
                    55.7 + i * 0.0001, 37.5, 150 + i % 7, 80 + i % 5, 15 + i % 2));
        }
        // Putting the log in a subfolder makes the scan create a FolderSource for it.
        Files.writeString(Files.createDirectories(dir.resolve("logs")).resolve("log.tmg"), tmg);

        Java2DFrameConverter frames = new Java2DFrameConverter();
        // Ten 64x48 frames at 10 fps give a 1000 ms clip, the duration the video test expects.
        try (FFmpegFrameRecorder rec = new FFmpegFrameRecorder(dir.resolve("clip.mp4").toFile(), 64, 48)) {
            rec.setFormat("mp4");
            rec.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            rec.setFrameRate(10);
            // This creation time is the instant T0 stands for, so the parsed start must equal T0.
            rec.setMetadata("creation_time", "2024-05-01T10:00:00.000000Z");
            rec.start();
            for (int i = 0; i < 10; i++) {
                // Blank frames are enough, as only size, count and metadata are checked.
                rec.record(frames.convert(new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR)));
            }
        }

        Path jpg = dir.resolve("photo.jpg");
        // The written JPEG holds no capture time of its own, so its file time, set to T0 next, is
        // what the image test compares the start against.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpg.toFile());
        Files.setLastModifiedTime(jpg, FileTime.fromMillis(T0));

        project = new Project(dir.resolve("test.vtproj").toString());
        assertTrue(project.validate());
        // The scan must succeed before any test runs; the importers that fill channels are run
        // separately by the tests.
        assertEquals(ScanStatus.SUCCESS, new ProjectScanner(project, null, null).run());
    }

    /**
     * Returns the first direct child that is an instance of type, or null; it does not descend, so
     * the TMG source is reached through the logs folder.
     */
    static <T> T child(FolderSource folder, Class<T> type) {
        for (SourceNode node : folder.getChilds()) {
            if (type.isInstance(node)) {
                return type.cast(node);
            }
        }
        return null;
    }

    /**
     * Runs the GPX importer on the shared project at every call and returns the root's GPX node.
     */
    static GpxSource importedGpx() {
        assertEquals(ScanStatus.SUCCESS, new GpxImporter(project, null, null).run());
        return child(project.getRoot(), GpxSource.class);
    }

    @Test
    void scanBuildsTheSourceTree() {
        // The only FolderSource under the root is logs.
        FolderSource logs = child(project.getRoot(), FolderSource.class);
        assertNotNull(logs);
        assertNotNull(child(logs, TelemigerSource.class));
        assertNotNull(child(project.getRoot(), GpxSource.class));
        assertNotNull(child(project.getRoot(), VideoSource.class));
        assertNotNull(child(project.getRoot(), ImageSource2.class));
        // a second scan adds nothing
        int count = project.getRoot().getFileSourceCount();
        new ProjectScanner(project, null, null).run();
        assertEquals(count, project.getRoot().getFileSourceCount());
    }

    @Test
    void gpxImportStoresItsChannels() {
        GpxSource gpx = importedGpx();
        for (String type : List.of("geo", "elevation", "temperature", "distance", "speed", "slope")) {
            assertNotNull(gpx.getSensorList().getByType(type), type);
        }
        // One point per trkpt written.
        assertEquals(20, gpx.getTotalPoints().get());
        long meters = ((DistanceSensor) gpx.getSensorList().getByType("distance")).getDistance().get() / 1000;
        // Each step moves 0.0005° north (about 55.6 m) and 0.0005° east (about 31.3 m at latitude
        // 55.75°), roughly 63.8 m; 19 steps give about 1212 m, with 70 m of slack.
        assertEquals(1212, meters, 70);
    }

    @Test
    void tmgImportMakesOneChannelPerColumn() {
        assertEquals(ScanStatus.SUCCESS, new TmgFileReader(project, null, null).run());
        TelemigerSource tmg = child(child(project.getRoot(), FolderSource.class), TelemigerSource.class);
        // All 300 rows become points.
        assertEquals(TMG_ROWS, tmg.getTotalPoints().get());
        // The suffix after the colon becomes the channel; a column without one, such as
        // temperature_c, has a null channel.
        assertNotNull(tmg.getSensorList().getByTypeAndChannel("wheel", "front"));
        assertNotNull(tmg.getSensorList().getByTypeAndChannel("temperature", null));
        GeoSensor geo = (GeoSensor) tmg.getSensorList().getByTypeAndChannel("geo", null);
        // more rows than one batch; the last point only closes the one before it
        assertEquals(TMG_ROWS - 1, geo.getGeoSensorDataDb().countAtoms(geo, 19));
    }

    @Test
    void videoMetadataIsReadThroughFfmpeg() {
        // SourceParser reads the clip through FFmpeg: 64x48, ten frames at 10 fps give 1000 ms,
        // and the creation_time metadata gives T0.
        assertEquals(ScanStatus.SUCCESS, new SourceParser(project, null, null).run());
        VideoSource video = child(project.getRoot(), VideoSource.class);
        assertEquals(64, video.getVideoSize().getWidth());
        assertEquals(48, video.getVideoSize().getHeight());
        assertEquals(1000, video.getDateTime().getRawPeriod().getDuration().get());
        assertEquals(T0, video.getDateTime().getRawPeriod().getStart().get());
    }

    @Test
    void imageMetadataAndThumbnails() {
        assertEquals(ScanStatus.SUCCESS, new MediaImportTask(project, null, null).run());
        ImageSource2 image = child(project.getRoot(), ImageSource2.class);
        assertEquals(40, image.getImageSize().getWidth());
        assertEquals(T0, image.getDateTime().getRawPeriod().getStart().get());

        importedGpx();
        for (Class<? extends FileSource> type : List.of(ImageSource2.class, VideoSource.class, GpxSource.class)) {
            // One Square renderer per class, so ThumbnailCreator has a renderer for each of the
            // three source kinds.
            project.getThumbnailRenderers().register(new Square<>(type));
        }
        assertEquals(ScanStatus.SUCCESS, new ThumbnailCreator(project, null, null).run());
        for (Class<? extends FileSource> type : List.of(ImageSource2.class, VideoSource.class, GpxSource.class)) {
            // Each source must end up with stored image bytes; the class name labels a failure.
            assertNotNull(project.getThumbnailDb().getThumbnailByEntity(child(project.getRoot(), type)).getImageDataAttr().get(), type.getName());
        }
    }

    @Test
    void zoomLevelIsBuiltForAGeoTrack() {
        GeoSensor geo = (GeoSensor) importedGpx().getSensorList().getByType("geo");
        // Builds level 10 for the geo channel; the bit for 10 in getZooms marks it built, and
        // merging must leave fewer atoms than level 19 but more than none.
        assertEquals(ScanStatus.SUCCESS, new ZoomTrackBuilder(geo, new ZoomLevel(10), null, null).run());
        assertTrue(geo.getZooms().hasBit(10));
        int coarse = geo.getGeoSensorDataDb().countAtoms(geo, 10);
        assertTrue(coarse > 0 && coarse < geo.getGeoSensorDataDb().countAtoms(geo, 19), "merged: " + coarse);
    }

    @Test
    void deviceIsMatchedAndCorrectsTheSourceTime() {
        GpxSource gpx = importedGpx();
        DeviceManager devices = project.getDeviceManager();
        Device edge = devices.createDevice("Edge", SourceType.GPX);
        edge.getMatchHints().set(List.of("edge 530"));
        // Europe/Moscow is UTC+3 all year, so the expected start below subtracts three hours and
        // adds the 5000 ms device offset.
        edge.getSetupTime().setZoneAndOffset("Europe/Moscow", 5000);
        devices.saveDevice(edge);

        // The GPX creator text contains the hint, so this device is the first match.
        assertSame(edge, devices.findMatchingDevices(gpx).get(0).getDevice());
        devices.linkSource(gpx, edge);
        gpx.getDateTime().clearDevice();
        long raw = gpx.getDateTime().getRawPeriod().getStart().get();
        // Worked: raw minus 10 800 000 ms for the zone plus 5000 ms, that is raw minus 10 795 000.
        assertEquals(raw - 3 * 3600_000 + 5000, gpx.getDateTime().getStartTimeUtc());
    }

    /** Draws a plain square for one source class. */
    record Square<T extends FileSource>(Class<T> getSourceClass) implements ImageRenderer<T> {
        @Override
        public BufferedImage createThumbnail(T source) {
            // A blank 8x8 image suffices, as the test checks only that thumbnail bytes are stored.
            return new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        }
    }
}

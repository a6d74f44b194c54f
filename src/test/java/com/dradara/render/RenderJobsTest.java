/*
 * Renders mixels over a video source whose speed sensor and plugin indicators are set up fresh for
 * each test, then checks single frames, MOV and MP4 exports, sound passthrough, JSON round trips,
 * render-log previews, device time correction and the image indicator. setUp must finish before
 * mixel is used: it writes the plugin jar, loads the bar and frame indicators, registers a layer
 * factory per indicator in the current context and installs the video frame source. Most checks
 * read pixels at offsets from a node's position, where the bar's red length follows the speed of
 * the atom at the frame's time.
 */
package com.dradara.render;

import static org.junit.jupiter.api.Assertions.*;

import com.dradara.clip.ClipInfo;
import com.dradara.clip.ClipState;
import com.dradara.clip.indicator.IndicatorNode;
import com.dradara.context.ContextLocator;
import com.dradara.desktop.export.MovExporter;
import com.dradara.desktop.export.Mp4Exporter;
import com.dradara.desktop.task.queue.Task;
import com.dradara.fit.FitMode;
import com.dradara.gpx.ProjectScanner;
import com.dradara.layout.preset.FillPreset;
import com.dradara.layer.Layer;
import com.dradara.layer.LayerFactory;
import com.dradara.layer.LayerRegistry;
import com.dradara.layer.Player;
import com.dradara.media.CachedVideoFrameSource;
import com.dradara.plugin.build.JarWriter;
import com.dradara.plugin.indicator.IndicatorWrap;
import com.dradara.plugin.indicator.PluginRegistry;
import com.dradara.preview.PreviewCache;
import com.dradara.preview.PreviewRequest;
import com.dradara.project.Project;
import com.dradara.project.media.ImageFrameCache;
import com.dradara.project.model.Mixel;
import com.dradara.sdk.SourceType;
import com.dradara.sdk.data.SpeedSensorAtom;
import com.dradara.sdk.image.ImageFrameSourceRegistry;
import com.dradara.sdk.properties.ImageSourceProperty;
import com.dradara.sdk.video.VideoFrameSourceRegistry;
import com.dradara.sensor.Device;
import com.dradara.sensor.ImageSource2;
import com.dradara.sensor.SpeedSensor;
import com.dradara.sensor.VideoSource;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenderJobsTest {

    /**
     * Opaque ARGB values, as getRGB returns them.
     */
    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF;

    @TempDir
    Path dir;
    private Project project;
    private VideoSource video;
    private PluginRegistry plugins;
    private IndicatorWrap bar, frame;

    /** A project with a video whose speed sensor reads 10, 20, 30 over raw [1000,4000); the test plugin loaded from a jar. */
    @BeforeEach
    void setUp() throws Exception {
        project = new Project(dir.resolve("trip.vtproj").toString());
        project.validate();
        var row = new com.dradara.project.model.VideoSource();
        row.getTypeAttr().set("video");
        row.getFolderAttr().set("");
        row.getFileNameAttr().set("clip");
        row.getExtAttr().set("mp4");
        row.getTimeRawAttr().set(1_000L);
        row.getDurationAttr().set(3_000L);
        project.getSourceDb().insert(row);
        // Read back from the database so the node is built on the stored row.
        row = (com.dradara.project.model.VideoSource) project.getSourceDb().findByFolder(project.getRoot()).get(0);
        // 640x360 is the size the exports must have, though the clip file written later is 64x36.
        row.getVideoAttr().attrWidth().set(640);
        row.getVideoAttr().attrHeight().set(360);
        video = new VideoSource(project, project.getRoot(), row);
        project.getRoot().getChilds().add(video);

        var sensors = project.getSourceDb().getSensorsDb();
        SpeedSensor speed = sensors.createSensor(video, "speed");
        // The sensor spans the video's raw period, 1000 to 4000.
        speed.getTimeState().set(1_000L);
        speed.getDurationState().set(3_000L);
        sensors.insertSensor(speed);
        SpeedSensorAtom[] atoms = new SpeedSensorAtom[3];
        for (int i = 0; i < 3; i++) {
            atoms[i] = new SpeedSensorAtom();
            atoms[i].index = i;
            // Atom i covers raw [1000(i+1), 1000(i+2)) at speed 10(i+1): 500 ms after the start is
            // raw 1500 (speed 10), 1500 ms is 2500 (20), 2500 ms is 3500 (30).
            atoms[i].timeRaw = 1_000L * (i + 1);
            atoms[i].duration = 1_000L;
            atoms[i].speed = 10 * (i + 1);
        }
        speed.getSpeedSensorDataDb().insertAtoms(speed, atoms);
        // Loading attaches the stored sensor and its atoms to the video node.
        sensors.loadSensors(video);

        Map<String, byte[]> classes = new HashMap<>();
        // The jar needs the plugin class and all its nested classes, read as class-file bytes from
        // the test classpath.
        for (Class<?> c : SpeedPlugin.class.getNestMembers()) {
            classes.put(c.getName(), SpeedPlugin.class.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class").readAllBytes());
        }
        JarWriter.writeJar(dir.resolve("plugins/speed.jar"), classes, SpeedPlugin.class.getName());
        plugins = new PluginRegistry();
        plugins.addPluginDirs(List.of(dir.resolve("plugins")));
        plugins.loadAll();
        plugins.setProject(project);
        // The first indicator under the uid is taken as the bar, the second as the frame.
        var indicators = plugins.findByUid("test.speed").iterator();
        bar = indicators.next();
        frame = indicators.next();

        LayerRegistry layers = new LayerRegistry();
        for (IndicatorWrap wrap : List.of(bar, frame)) {
            // One factory per indicator UID, so createLayer can build an IndicatorNode for it.
            layers.register(new LayerFactory(wrap.getUID()) {
                @Override
                public IndicatorNode create(Player player) {
                    return new IndicatorNode((ClipState) player, wrap);
                }
            });
        }
        // Publishes the registry through the context locator, where layer creation finds the
        // factories.
        ContextLocator.setCurrent(() -> layers);
        // Video frames are read from clip.mp4 through a cached source.
        VideoFrameSourceRegistry.set(new CachedVideoFrameSource(project));
    }

    /** On a mixel over the video: layers of the given indicators filling it, then the bar with its mark figure, placed by its maket and kept by a fit. */
    private ClipInfo mixel(IndicatorWrap... below) {
        // The given layers are added first, so the bar is always the last child: index 1 with one
        // layer below, index 0 with none.
        ClipInfo mixel = new ClipInfo(new ClipState(video, false));
        for (IndicatorWrap wrap : below) {
            Layer layer = mixel.getPlayer().createLayer(wrap.getUID());
            mixel.getChilds().add(layer);
            layer.setLayerMaket(FillPreset.INSTANCE);
            // Fill layers take the mixel's whole size.
            FillPreset.INSTANCE.apply(layer, mixel.getSize());
        }
        IndicatorNode node = (IndicatorNode) mixel.getPlayer().createLayer(bar.getUID());
        mixel.getChilds().add(node);
        node.applyAutoLayout();
        node.attachFigure(plugins.figureByType("mark"));
        // The proportional fit keeps the bar in step with the mixel; the first test halves the
        // mixel and expects the bar's width halved.
        node.setLayerMaket(FitMode.fromName(node, mixel.getSize(), FitMode.PROPORTIONAL));
        return mixel;
    }

    private static BufferedImage frameAt(ClipInfo mixel, long afterStart) {
        // The offset is added to the period start, which is raw 1000 without device correction.
        mixel.getPlayer().getTime().set(mixel.getPlayer().getPeriod().getStartTime() + afterStart);
        // makeDefaultName returns the frame rendered at that time.
        return mixel.makeDefaultName();
    }

    /** The video: 4 s of green at 10 fps. */
    private void writeGreenClip() throws Exception {
        // 40 frames at 10 fps make 4 s, longer than the 3 s the row declares, so every exported
        // frame has video under it.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(dir.resolve("clip.mp4").toFile(), 64, 36)) {
            recorder.setFrameRate(10);
            recorder.start();
            BufferedImage green = new BufferedImage(64, 36, BufferedImage.TYPE_3BYTE_BGR);
            var g = green.createGraphics();
            g.setColor(Color.GREEN);
            g.fillRect(0, 0, 64, 36);
            for (int i = 0; i < 40; i++) {
                recorder.record(new Java2DFrameConverter().convert(green));
            }
        }
    }

    @Test
    void mixelIsPlacedAndRenderedAtTheClipTimeOverSensorData() throws Exception {
        writeGreenClip();
        ClipInfo mixel = mixel(frame);
        IndicatorNode node = (IndicatorNode) mixel.getChilds().get(1);
        double width = node.getSize().getWidth();
        // The fit leaves the bar narrower than the mixel.
        assertTrue(width > 0 && width < mixel.getSize().getWidth());
        mixel.getSize().set(mixel.getSize().getWidth() / 2, mixel.getSize().getHeight() / 2);
        assertEquals(width / 2, node.getSize().getWidth(), 1e-6);

        // 2500 ms after the start is raw 3500, in the third atom: speed 30, so red reaches x+29
        // but not x+31.
        BufferedImage frame = frameAt(mixel, 2_500);
        int x = node.getPositionInParent().getXInt(), y = node.getPositionInParent().getYInt();
        assertEquals(RED, frame.getRGB(x + 29, y + 5));
        assertNotEquals(RED, frame.getRGB(x + 31, y + 5));
        // Blue sits 5 px inside the node's bottom-right corner.
        assertEquals(BLUE, frame.getRGB(x + node.getSize().getWidthInt() - 5, y + node.getSize().getHeightInt() - 5));
        // At 500 ms the speed is 10, so x+11 is already past the red.
        assertNotEquals(RED, frameAt(mixel, 500).getRGB(x + 11, y + 5));
        // (300, 170) lies inside the halved 320x180 mixel, where the green video shows.
        Color under = new Color(frame.getRGB(300, 170));
        assertTrue(under.getGreen() > 200 && under.getRed() < 60, under.toString());
    }

    /** The video's 3 s with the bar over it, rendered at 10 fps through FFmpeg: MOV losslessly, MP4 as H.264. */
    @Test
    void videoRenderWritesTheFramesWithTheOverlayAsMovAndMp4() throws Exception {
        writeGreenClip();
        File mov = dir.resolve("out.mov").toFile(), mp4 = dir.resolve("out.mp4").toFile();
        ClipInfo standing = mixel(frame);
        frameAt(standing, 2_900);  // the render starts at the range start wherever the player stands
        // 10 is the frame rate; the supplier returning false never cancels the export.
        assertEquals(Task.Status.FINISH_OK, new MovExporter(standing, mov, null, 10, -1, -1, () -> false).export());
        assertEquals(Task.Status.FINISH_OK, new Mp4Exporter(mixel(frame), mp4, null, 10, -1, -1, () -> false, null).export());
        for (File out : List.of(mov, mp4)) {
            try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(out); Java2DFrameConverter converter = new Java2DFrameConverter()) {
                grabber.start();
                // Output takes the row's 640x360, not the clip file's 64x36.
                assertEquals(640, grabber.getImageWidth());
                assertEquals(360, grabber.getImageHeight());
                int count = 0;
                for (Frame f; (f = grabber.grabImage()) != null; count++) {
                    // Exact colours are checked only in the lossless MOV; frame 0 is the range
                    // start at speed 10, so red ends between x 9 and 11.
                    if (count == 0 && out == mov) {
                        BufferedImage image = converter.convert(f);
                        assertTrue(image.getRGB(9, 5) == RED && image.getRGB(11, 5) != RED);
                    }
                    if (count == 15) {
                        // 1.5 s in: the bar shows speed 20 over the green video.
                        BufferedImage image = converter.convert(f);
                        Color bar = new Color(image.getRGB(5, 5)), video = new Color(image.getRGB(300, 300));
                        // MP4 is lossy, so colours get thresholds instead of exact values.
                        assertTrue(bar.getRed() > 200 && bar.getGreen() < 80, bar.toString());
                        assertTrue(video.getGreen() > 200 && video.getRed() < 80, video.toString());
                        assertTrue(out == mp4 || image.getRGB(19, 5) == RED && image.getRGB(21, 5) != RED);
                    }
                }
                // 3 s at 10 fps is 30 frames.
                assertEquals(30, count, out.getName());
            }
        }
    }

    /** A layer showing a clip with a 440 Hz tone exports with that tone over the whole video; a clip without sound still gives video only. */
    @Test
    void videoExportKeepsTheSoundOfTheClipInItsLayer() throws Exception {
        writeGreenClip();
        File silent = dir.resolve("silent.mp4").toFile(), toned = dir.resolve("toned.mp4").toFile();
        // The green clip has no sound, so its export has no audio stream.
        assertEquals(Task.Status.FINISH_OK, new Mp4Exporter(mixel(frame), silent, null, 10, -1, -1, () -> false, null).export());
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(silent)) {
            grabber.start();
            assertFalse(grabber.hasAudio());
        }

        // Overwrites clip.mp4 with a stereo AAC clip at 48 kHz.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(dir.resolve("clip.mp4").toFile(), 64, 36, 2)) {
            recorder.setFrameRate(10);
            recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
            recorder.setSampleRate(48_000);
            recorder.start();
            for (int i = 0; i < 30; i++) {
                // Each 0.1 s video frame is followed by 4800 stereo samples, 0.1 s at 48 kHz, so
                // sound and picture both last 3 s.
                recorder.record(new Frame(64, 36, Frame.DEPTH_UBYTE, 3));
                short[] tone = new short[4_800 * 2];
                for (int n = 0; n < 4_800; n++) {
                    // The phase uses the running sample index i*4800+n, so the sine continues
                    // across frames without jumps; 8000 stays well inside the 16-bit range.
                    tone[2 * n] = tone[2 * n + 1] = (short) (8_000 * Math.sin(2 * Math.PI * 440 * (i * 4_800 + n) / 48_000.0));
                }
                recorder.recordSamples(48_000, 2, ShortBuffer.wrap(tone));
            }
        }
        assertEquals(Task.Status.FINISH_OK, new Mp4Exporter(mixel(frame), toned, null, 10, -1, -1, () -> false, null).export());
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(toned)) {
            // S16 makes the decoded samples interleaved 16-bit values in samples[0], read here as
            // a ShortBuffer.
            grabber.setSampleFormat(avutil.AV_SAMPLE_FMT_S16);
            grabber.start();
            assertTrue(grabber.hasAudio());
            long samples = 0, rising = 0;
            short last = 0;
            for (Frame f; (f = grabber.grabSamples()) != null; ) {
                ShortBuffer pcm = (ShortBuffer) f.samples[0];
                // Stepping by 2 reads only the left channel and counts one sample per stereo pair.
                for (int i = 0; i + 1 < pcm.limit(); i += 2, samples++) {
                    // One rising zero crossing per cycle: 3 s of 440 Hz gives about 1320 over
                    // 144000 samples, and 1320 × 48000 / 144000 = 440.
                    rising += last < 0 && pcm.get(i) >= 0 ? 1 : 0;
                    last = pcm.get(i);
                }
            }
            assertEquals(3.0, samples / 48_000.0, 0.15);
            assertEquals(440, rising * 48_000.0 / samples, 20);
        }
    }

    @Test
    void mixelSavedWithItsMaketIsReadBackTheSame() {
        // No layers below, so the mixel holds only the bar.
        ClipInfo mixel = mixel();
        Mixel row = new Mixel(video);
        row.getDataAttr().set(mixel.toJSONWithMaket(true).toString());
        project.getMixelModelDb().save(row);

        JSONObject json = new JSONObject(project.getMixelModelDb().findSource(video).getDataAttr().get());
        ClipInfo copy = new ClipInfo(new ClipState(video, false));
        copy.fromJSONWithMaket(json, true);
        // similar compares the JSON structure regardless of key order; the message prints both
        // sides.
        assertTrue(json.similar(copy.toJSONWithMaket(true)), json + "\n" + copy.toJSONWithMaket(true));
        BufferedImage a = frameAt(mixel, 1_500), b = frameAt(copy, 1_500);
        // Every 7th pixel in both directions must match between original and copy at the same
        // time.
        for (int x = 0; x < a.getWidth(); x += 7) {
            for (int y = 0; y < a.getHeight(); y += 7) {
                assertEquals(a.getRGB(x, y), b.getRGB(x, y));
            }
        }
    }

    @Test
    void renderLogPreviewIsA240x135PngStoredAndReadBack() throws Exception {
        Path png = dir.resolve("frame.png");
        ImageIO.write(frameAt(mixel(), 1_500), "png", png.toFile());
        PreviewRequest start = PreviewRequest.create(1, null, null, null, png.toString(), 320, 180, 0, "png", false, 320, 180, 0, 0, 0, 0);
        long id = project.getRenderLogDb().insert(start);
        // The stored row's id and a successful result are what renderPreview gets to build the
        // preview from.
        PreviewRequest render = start.withId(id).withResult(PreviewRequest.RenderStatus.SUCCESS, null, null);

        byte[] preview = PreviewCache.renderPreview(project, render);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(preview));
        // 240x135 keeps the 16:9 shape of the 320x180 frame.
        assertEquals(240, image.getWidth());
        assertEquals(135, image.getHeight());
        // With the PNG deleted the same bytes still come back, so the preview does not depend on
        // the file after the first call.
        Files.delete(png);
        assertArrayEquals(preview, PreviewCache.renderPreview(project, render));
        // A failed render has no preview.
        assertNull(PreviewCache.renderPreview(project, render.withResult(PreviewRequest.RenderStatus.FAILED, null, null)));
    }

    @Test
    void deviceTimeCorrectionPicksTheAtomsOfTheFrame() {
        Device camera = project.getDeviceManager().createDevice("camera", SourceType.VIDEO);
        // UTC adds no zone shift, so only the 60000 ms offset moves the period: 1000 + 60000 =
        // 61000.
        camera.getSetupTime().setZoneAndOffset("UTC", 60_000);
        project.getDeviceManager().saveDevice(camera);
        project.getDeviceManager().linkSource(video, camera);
        video.getDateTime().clearDevice();

        ClipInfo mixel = mixel();
        assertEquals(61_000, mixel.getPlayer().getPeriod().getStartTime());
        IndicatorNode node = (IndicatorNode) mixel.getChilds().get(0);
        int x = node.getPositionInParent().getXInt(), y = node.getPositionInParent().getYInt();
        // 1500 ms after the corrected start is the speed-20 atom, so atoms are picked by the same
        // corrected time: red ends between x+19 and x+21.
        BufferedImage frame = frameAt(mixel, 1_500);
        assertEquals(RED, frame.getRGB(x + 19, y + 5));
        assertNotEquals(RED, frame.getRGB(x + 21, y + 5));
    }

    /** The built-in Image indicator is loaded with the plugins; its layer draws the chosen picture inside its border. */
    @Test
    void imageIndicatorIsOfferedAndDrawsTheChosenPicture() throws Exception {
        BufferedImage blue = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        var g = blue.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, 40, 30);
        // Written into the project folder so the scanner finds it as an image source.
        ImageIO.write(blue, "png", dir.resolve("photo.png").toFile());
        new ProjectScanner(project, null, null).run();
        long photo = 0;
        // Keeps the id of the last image node under the root, or 0 if there is none.
        for (var node : project.getRoot().getChilds()) {
            photo = node instanceof ImageSource2 image ? image.getId() : photo;
        }
        // The image indicator reads pictures through this frame source.
        ImageFrameSourceRegistry.set(new ImageFrameCache(project));

        IndicatorWrap image = plugins.findByUid("image").iterator().next();
        // No jar path: the indicator is built in, not loaded from a plugin jar.
        assertNull(plugins.findByUid("image").getJarPath());
        ClipInfo mixel = new ClipInfo(new ClipState(video, false));
        IndicatorNode node = new IndicatorNode(mixel.getPlayer(), image);
        mixel.getChilds().add(node);
        node.applyAutoLayout();
        ((ImageSourceProperty) node.getIndicator().defineProperties()[0]).setSourceId(photo);
        BufferedImage frame = frameAt(mixel, 1_500);
        int x = node.getPositionInParent().getXInt(), y = node.getPositionInParent().getYInt();
        int w = node.getSize().getWidthInt(), h = node.getSize().getHeightInt();
        // The blue picture fills the node's middle; its left edge at mid-height is white, the
        // border.
        assertEquals(BLUE, frame.getRGB(x + w / 2, y + h / 2));
        assertEquals(Color.WHITE.getRGB(), frame.getRGB(x, y + h / 2));
    }
}

/*
 * Builds a project with one 10-second video at 25 fps and a successful speed-overlay render from
 * the render log that starts 2 s into the video. It stores a timeline that links the video and
 * holds one trimmed clip of that render. The timeline is then exported as FCPXML, XMEML and OTIO,
 * and each file is read back to check that the overlay sits on its own second lane or track with
 * the right offset, trim and length.
 */
package com.dradara.desktop.pages;

import static org.junit.jupiter.api.Assertions.*;

import com.dradara.engine.project.timeline.FcpxmlExporter;
import com.dradara.engine.project.timeline.FileRef;
import com.dradara.engine.project.timeline.OtioExporter;
import com.dradara.engine.project.timeline.TimelineClip;
import com.dradara.engine.project.timeline.TimelineItem;
import com.dradara.engine.project.timeline.TimelineLink;
import com.dradara.engine.project.timeline.XmemlExporter;
import com.dradara.preview.PreviewRequest;
import com.dradara.project.Project;
import com.dradara.project.model.Source;
import com.dradara.sensor.VideoSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A stored timeline with a linked video and a render-log clip, written in the three formats and read back. */
class TimelineExportTest {

    @Test
    void exportersPlaceTheVideoAndTheTrimmedClipOnTheirOwnTracks(@TempDir Path dir) throws Exception {
        Project project = new Project(dir.resolve("t.vtproj").toString());
        project.validate();
        // The export frame rate is fixed at 25 fps, so the frame counts below can be worked out by
        // hand.
        project.getSettings().setExportVideoFpsOverride(25.0);
        var row = new com.dradara.project.model.VideoSource();
        row.getTypeAttr().set("video");
        row.getFolderAttr().set("");
        row.getFileNameAttr().set("ride");
        row.getExtAttr().set("mp4");
        row.getTimeRawAttr().set(1_000L);
        row.getDurationAttr().set(10_000L);
        project.getSourceDb().insert(row);
        // The stored row is read back so that it has its database id. It is then wrapped as a
        // VideoSource and added to the root, so exporters can find the video through the id the
        // timeline links to.
        Source stored = project.getSourceDb().findByFolder(project.getRoot()).get(0);
        VideoSource video = new VideoSource(project, project.getRoot(), (com.dradara.project.model.VideoSource) stored);
        project.getRoot().getChilds().add(video);
        long t0 = video.getStartTime();

        // A 4 s speed overlay rendered 2 s into the video; the clip trims its first second.
        var log = project.getRenderLogDb();
        var render = PreviewRequest.create(video.getId(), "uid", "Speed", "Speed 1", dir.resolve("speed.mov").toString(),
                640, 360, 25, "qtrle", true, 1920, 1080, 10, 20, t0 + 2_000, 4_000);
        long entry = log.insert(render);
        log.updateFinished(render.withId(entry).withResult(PreviewRequest.RenderStatus.SUCCESS, 1L, null));
        // The range covers the whole 10-second video, and only the one render falls inside it.
        assertEquals(List.of(entry), log.findInRange(t0, t0 + 10_000).stream().map(PreviewRequest::getId).toList());

        FileRef ref = project.getTimelineDb().saveSnapshot(new FileRef(TimelineItem.create("Ride", t0, 10_000, 1920, 1080),
                List.of(TimelineClip.create(0, entry, 1).withTiming(0, 1_000, 0, 1, 1)),
                List.of(TimelineLink.create(0, video.getId()))));
        // The saved snapshot is expected to store exactly one item for the timeline.
        assertEquals(1, project.getTimelineDb().countItems(ref.getTimeline().getId()));

        File fcp = dir.resolve("t.fcpxml").toFile(), xml = dir.resolve("t.xml").toFile(), otio = dir.resolve("t.otio").toFile();
        FcpxmlExporter.export(project, ref, fcp);
        XmemlExporter.export(project, ref, xml);
        OtioExporter.export(project, ref, otio);

        // At 25 fps the clip starts at frame 75 (3 s), 25 frames into speed.mov, and lasts 75 frames.
        var clips = parse(fcp).getElementsByTagName("asset-clip");
        assertEquals(2, clips.getLength());
        Element overlay = (Element) clips.item(1);
        // The second asset-clip is the overlay, placed on lane 2. 7500/2500s is 3 s and 2500/2500s
        // is 1 s: the overlay starts 3 s into the timeline, 1 s into speed.mov, and lasts 3 s.
        assertEquals("2", overlay.getAttribute("lane"));
        assertEquals("7500/2500s", overlay.getAttribute("offset"));
        assertEquals("2500/2500s", overlay.getAttribute("start"));
        assertEquals("7500/2500s", overlay.getAttribute("duration"));

        var tracks = parse(xml).getElementsByTagName("track");
        assertEquals(2, tracks.getLength());
        Element item = (Element) ((Element) tracks.item(1)).getElementsByTagName("clipitem").item(0);
        assertEquals("75", text(item, "start"));
        // With 25 frames per second, the clip runs from frame 75 to frame 75 + 75 = 150, and its
        // in point is frame 25 of the source.
        assertEquals("150", text(item, "end"));
        assertEquals("25", text(item, "in"));
        assertTrue(text(item, "pathurl").endsWith("speed.mov"));

        JSONArray otioTracks = new JSONObject(Files.readString(otio.toPath())).getJSONObject("tracks").getJSONArray("children");
        JSONArray children = otioTracks.getJSONObject(1).getJSONArray("children");
        // In OTIO, the overlay track starts with a 75-frame gap, so the clip begins at 3 s. The
        // clip's source range then starts 25 frames into speed.mov.
        assertEquals("Gap.1", children.getJSONObject(0).getString("OTIO_SCHEMA"));
        assertEquals(75, children.getJSONObject(0).getJSONObject("source_range").getJSONObject("duration").getDouble("value"));
        JSONObject clip = children.getJSONObject(1);
        assertEquals(25, clip.getJSONObject("source_range").getJSONObject("start_time").getDouble("value"));
        assertTrue(clip.getJSONObject("media_reference").getString("target_url").endsWith("speed.mov"));
    }

    private static Document parse(File f) throws Exception {
        // The file is parsed with the default DocumentBuilderFactory settings.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
    }

    private static String text(Element e, String tag) {
        // This returns the text of the first descendant with the given tag. If there is none,
        // item(0) returns null and the call fails.
        return e.getElementsByTagName(tag).item(0).getTextContent();
    }
}

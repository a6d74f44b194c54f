/*
 * Builds an FCPXML document in memory and writes it to the output file. The project frame rate is
 * scaled by 100 into an integer rate, and every time is written as frames times 100 over that
 * rate. One custom format, r0, is shared by the sequence, every asset and every clip. The track
 * placements are walked twice: first to create one asset per distinct file, then to add each
 * placement as an asset-clip in its lane under the gap.
 */
package com.dradara.engine.project.timeline;

import com.dradara.engine.project.timeline.TimelineTracks.Placement;
import com.dradara.project.Project;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a timeline as Final Cut Pro X XML (FCPXML 1.9): one asset per media file and a sequence
 * whose spine holds a gap as long as the timeline, with every track as a lane of connected clips.
 */
public final class FcpxmlExporter {

    private FcpxmlExporter() {
    }

    public static void export(Project project, FileRef ref, File out) throws IOException {
        double fps = TimelineTracks.frameRate(project);
        // Scaling by 100 keeps two decimals of a fractional rate: 29.97 fps gives 2997 and a
        // frameDuration of "100/2997s".
        long rate = Math.round(fps * 100);
        TimelineItem item = ref.getTimeline();
        Document doc = Xml.newDocument();
        Element root = Xml.add(doc, doc, "fcpxml", "version", "1.9");
        Element resources = Xml.add(doc, root, "resources");
        Xml.add(doc, resources, "format", "id", "r0", "name", "FFVideoFormatCustom",
                "frameDuration", "100/" + rate + "s", "width", String.valueOf(item.getWidth()),
                "height", String.valueOf(item.getHeight()));
        List<List<Placement>> tracks = TimelineTracks.build(project, ref, fps);
        Map<Path, String> assets = new LinkedHashMap<>();
        for (List<Placement> track : tracks) {
            for (Placement p : track) {
                // Assets are keyed by file in first-seen order. The size is read before the new
                // entry is added, so ids count up from r1 after the format's r0. A file's media
                // duration comes from its first placement.
                assets.computeIfAbsent(p.file(), f -> {
                    String id = "r" + (assets.size() + 1);
                    Xml.add(doc, resources, "asset", "id", id, "name", f.getFileName().toString(),
                            "src", f.toUri().toString(), "start", "0s", "duration", time(p.mediaDuration(), rate),
                            "hasVideo", "1", "format", "r0");
                    return id;
                });
            }
        }
        long length = TimelineTracks.frames(item.getDuration(), fps);
        Element event = Xml.add(doc, Xml.add(doc, root, "library"), "event", "name", item.getName());
        Element sequence = Xml.add(doc, Xml.add(doc, event, "project", "name", item.getName()), "sequence",
                "format", "r0", "duration", time(length, rate), "tcStart", "0s", "tcFormat", "NDF");
        Element gap = Xml.add(doc, Xml.add(doc, sequence, "spine"), "gap", "name", "Gap", "offset", "0s",
                "start", "0s", "duration", time(length, rate));
        // Lanes are numbered from 1, so track 0 becomes lane 1; the gap on the spine itself is
        // lane 0.
        for (int lane = 0; lane < tracks.size(); lane++) {
            for (Placement p : tracks.get(lane)) {
                Xml.add(doc, gap, "asset-clip", "ref", assets.get(p.file()), "lane", String.valueOf(lane + 1),
                        "name", p.name(), "offset", time(p.offset(), rate), "start", time(p.start(), rate),
                        "duration", time(p.duration(), rate), "format", "r0");
            }
        }
        Xml.write(doc, out);
    }

    /** Frames as an FCPXML rational time: 50 frames at 25 fps is "5000/2500s". */
    private static String time(long frames, long rate) {
        // Zero frames is written as plain "0s" rather than a fraction such as "0/2500s".
        return frames == 0 ? "0s" : frames * 100 + "/" + rate + "s";
    }
}

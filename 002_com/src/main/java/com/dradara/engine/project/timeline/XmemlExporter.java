/*
 * Builds an xmeml DOM from a timeline snapshot and writes it to a file: a sequence header with
 * name, length and frame size, then one track element per track returned by TimelineTracks.build,
 * each holding its clipitems. Every time value written is a frame count at the project's export
 * rate.
 */
package com.dradara.engine.project.timeline;

import com.dradara.engine.project.timeline.TimelineTracks.Placement;
import com.dradara.project.Project;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a timeline as Final Cut Pro 7 XML (xmeml version 5): one sequence with a video track per
 * timeline track, each clip item pointing at its file (described once, referenced by id after).
 */
public final class XmemlExporter {

    private XmemlExporter() {
    }

    public static void export(Project project, FileRef ref, File out) throws IOException {
        double fps = TimelineTracks.frameRate(project);
        TimelineItem item = ref.getTimeline();
        Document doc = Xml.newDocument();
        Element sequence = Xml.add(doc, Xml.add(doc, doc, "xmeml", "version", "5"), "sequence", "id", "sequence-1");
        Xml.text(doc, sequence, "name", item.getName());
        Xml.text(doc, sequence, "duration", TimelineTracks.frames(item.getDuration(), fps));
        rate(doc, sequence, fps);
        Element video = Xml.add(doc, Xml.add(doc, sequence, "media"), "video");
        Element chars = Xml.add(doc, Xml.add(doc, video, "format"), "samplecharacteristics");
        rate(doc, chars, fps);
        Xml.text(doc, chars, "width", item.getWidth());
        Xml.text(doc, chars, "height", item.getHeight());
        // Keyed by absolute path, so a file shared by several clips is described in full only
        // once.
        Map<Path, String> files = new HashMap<>();
        int clipNo = 0;
        for (List<Placement> track : TimelineTracks.build(project, ref, fps)) {
            Element t = Xml.add(doc, video, "track");
            for (Placement p : track) {
                // Pre-increment numbers clip ids from clipitem-1, counting across all tracks so
                // ids stay unique in the sequence.
                Element clip = Xml.add(doc, t, "clipitem", "id", "clipitem-" + (++clipNo));
                Xml.text(doc, clip, "name", p.name());
                // This duration is the whole media file's length, not the clip's; the clip's
                // length is end minus start.
                Xml.text(doc, clip, "duration", p.mediaDuration());
                rate(doc, clip, fps);
                Xml.text(doc, clip, "start", p.offset());
                Xml.text(doc, clip, "end", p.end());
                Xml.text(doc, clip, "in", p.start());
                // Out is the in-point plus the placed length: a placement with offset 10, start 50
                // and duration 100 gives start 10, end 110, in 50, out 150.
                Xml.text(doc, clip, "out", p.start() + p.duration());
                String fileId = files.get(p.file());
                if (fileId != null) {
                    Xml.add(doc, clip, "file", "id", fileId);
                    continue;
                }
                // Ids follow the map's size, so the first new file is file-1 and the second
                // file-2.
                fileId = "file-" + (files.size() + 1);
                files.put(p.file(), fileId);
                Element file = Xml.add(doc, clip, "file", "id", fileId);
                Xml.text(doc, file, "name", p.file().getFileName());
                Xml.text(doc, file, "pathurl", p.file().toUri());
                rate(doc, file, fps);
                Xml.text(doc, file, "duration", p.mediaDuration());
            }
        }
        Xml.write(doc, out);
    }

    /** xmeml rates are whole timebases; 29.97 is timebase 30 with ntsc TRUE. */
    private static void rate(Document doc, Element parent, double fps) {
        Element rate = Xml.add(doc, parent, "rate");
        Xml.text(doc, rate, "timebase", Math.round(fps));
        // A whole rate such as 25 gives timebase 25 with FALSE; 23.976 rounds to timebase 24 with
        // TRUE.
        Xml.text(doc, rate, "ntsc", fps == Math.rint(fps) ? "FALSE" : "TRUE");
    }
}

/*
 * Turns the placements of each timeline track into an OpenTimelineIO document and writes it as
 * UTF-8 JSON indented by two spaces. Each track is walked in order with a cursor at the end of the
 * previous clip, and a gap item fills any space before the next clip's offset. All times are frame
 * counts given as rational times at the project frame rate.
 */
package com.dradara.engine.project.timeline;

import com.dradara.engine.project.timeline.TimelineTracks.Placement;
import com.dradara.project.Project;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes a timeline as OpenTimelineIO JSON: a Timeline.1 whose Stack.1 holds one video Track.1 per
 * timeline track, with Gap.1 items filling the time between clips.
 */
public final class OtioExporter {

    private OtioExporter() {
    }

    public static void export(Project project, FileRef ref, File out) throws IOException {
        double fps = TimelineTracks.frameRate(project);
        JSONArray tracks = new JSONArray();
        int n = 0;
        for (List<Placement> track : TimelineTracks.build(project, ref, fps)) {
            JSONArray children = new JSONArray();
            long at = 0;
            for (Placement p : track) {
                // A clip ending at frame 100 followed by one at offset 130 adds a 30-frame gap
                // first. An offset at or before the cursor adds no gap.
                if (p.offset() > at) {
                    children.put(schema("Gap.1").put("name", "").put("source_range", range(0, p.offset() - at, fps)));
                }
                children.put(schema("Clip.1").put("name", p.name())
                        .put("source_range", range(p.start(), p.duration(), fps))
                        .put("media_reference", schema("ExternalReference.1")
                                .put("target_url", p.file().toUri().toString())
                                .put("available_range", range(0, p.mediaDuration(), fps))));
                at = p.end();
            }
            // Tracks are named V1, V2 and so on, in the order the placements are built.
            tracks.put(schema("Track.1").put("name", "V" + (++n)).put("kind", "Video").put("children", children));
        }
        JSONObject timeline = schema("Timeline.1").put("name", ref.getTimeline().getName())
                .put("global_start_time", JSONObject.NULL)
                .put("tracks", schema("Stack.1").put("name", "tracks").put("children", tracks));
        Files.writeString(out.toPath(), timeline.toString(2), StandardCharsets.UTF_8);
    }

    private static JSONObject schema(String name) {
        return new JSONObject().put("OTIO_SCHEMA", name).put("metadata", new JSONObject());
    }

    private static JSONObject range(long start, long duration, double fps) {
        return new JSONObject().put("OTIO_SCHEMA", "TimeRange.1")
                .put("start_time", time(start, fps)).put("duration", time(duration, fps));
    }

    private static JSONObject time(long frames, double fps) {
        // Frames are written as a double at the project rate: 50 frames at 25 fps give a value of
        // 50.0 and a rate of 25.0.
        return new JSONObject().put("OTIO_SCHEMA", "RationalTime.1").put("rate", fps).put("value", (double) frames);
    }
}

package com.dradara.engine.project.timeline;

import com.dradara.preview.PreviewRequest;
import com.dradara.project.Project;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.VideoSource;
import com.dradara.sensor.db.RenderLogDb;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Lays a timeline snapshot out as video tracks for the exporters: the linked sources first, then one
 * group of tracks per clip column; items that would overlap in a track go to a new track.
 * All times are in frames of the project's export frame rate.
 */
final class TimelineTracks {

    /** One media file on a track: timeline position, in-point in the file, length, file length. */
    record Placement(String name, Path file, long offset, long start, long duration, long mediaDuration) {
        long end() { return offset + duration; }
    }

    private TimelineTracks() {
    }

    static double frameRate(Project project) {
        double fps = project.getSettings().getExportVideoFps();
        // A missing or non-positive export rate falls back to 25 fps.
        return fps > 0 ? fps : 25;
    }

    static long frames(double ms, double fps) {
        // Rounds to the nearest frame: 1000 ms at 29.97 fps is 30 frames.
        return Math.round(ms * fps / 1000.0);
    }

    static List<List<Placement>> build(Project project, FileRef ref, double fps) {
        long t0 = ref.getTimeline().getStartTime();
        List<List<Placement>> tracks = new ArrayList<>();
        List<Placement> base = new ArrayList<>();
        for (TimelineLink link : ref.getLinks()) {
            SourceNode src = link.isEnabled() ? project.getChildById(link.getSourceId()) : null;
            // Skips disabled links, ids that don't resolve to a video source, and sources without
            // a positive duration.
            if (!(src instanceof VideoSource) || src.getDuration() <= 0) continue;
            long in = link.getRangeStart();
            long out = link.getRangeEnd() > in ? link.getRangeEnd() : src.getDuration();
            // The position is the source's start plus the in-point, measured from the timeline
            // start. Material before the timeline comes out negative and is cut in pack.
            base.add(new Placement(src.getTitle(), src.getPath().toAbsolutePath(), frames(src.getStartTime() + in - t0, fps),
                    frames(in, fps), frames(out - in, fps), frames(src.getDuration(), fps)));
        }
        pack(base, tracks);
        RenderLogDb log = project.getRenderLogDb();
        List<TimelineClip> clips = new ArrayList<>(ref.getClips());
        // Sorting by column puts each column's clips next to each other, so every column is packed
        // into tracks of its own.
        clips.sort(Comparator.comparingInt(TimelineClip::getColumn));
        List<Placement> column = new ArrayList<>();
        for (int i = 0; i < clips.size(); i++) {
            TimelineClip clip = clips.get(i);
            PreviewRequest entry = clip.isEnabled() && log != null ? log.find(clip.getEntryId()) : null;
            // Trims come off the rendered length; a clip trimmed to nothing or less is left out.
            long length = entry == null ? 0 : entry.durationMs() - clip.getTrimIn() - clip.getTrimOut();
            if (length > 0 && entry.filePath() != null) {
                double speed = clip.getSpeed() > 0 ? clip.getSpeed() : 1.0;
                column.add(new Placement(entry.fileName(), Path.of(entry.filePath()).toAbsolutePath(),
                        frames(entry.startTime() + clip.getOffset() + clip.getTrimIn() - t0, fps), frames(clip.getTrimIn(), fps),
                        frames(length / speed, fps), frames(entry.durationMs(), fps)));
            }
            // At a column's last clip, pack what was collected and start afresh. A column with no
            // usable clips adds no tracks.
            if (i + 1 == clips.size() || clips.get(i + 1).getColumn() != clip.getColumn()) {
                pack(column, tracks);
                column.clear();
            }
        }
        return tracks;
    }

    /**
     * Adds the items in time order to as few new tracks as keep them from overlapping; the part of an
     * item before the timeline's start is cut off.
     */
    private static void pack(List<Placement> items, List<List<Placement>> tracks) {
        items.sort(Comparator.comparingLong(Placement::offset));
        List<List<Placement>> group = new ArrayList<>();
        for (Placement p : items) {
            if (p.offset() < 0) {
                // Cuts at the timeline's start: an offset of -10 adds 10 to the in-point and takes
                // 10 off the duration.
                p = new Placement(p.name(), p.file(), 0, p.start() - p.offset(), p.duration() + p.offset(), p.mediaDuration());
            }
            if (p.duration() <= 0) continue;
            List<Placement> free = null;
            for (List<Placement> t : group) {
                // The first track whose last item ends at or before this start takes the item, so
                // touching items share a track.
                if (t.get(t.size() - 1).end() <= p.offset()) {
                    free = t;
                    break;
                }
            }
            if (free == null) {
                free = new ArrayList<>();
                group.add(free);
            }
            free.add(p);
        }
        tracks.addAll(group);
    }
}

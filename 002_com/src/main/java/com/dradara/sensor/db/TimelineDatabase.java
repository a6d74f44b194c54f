/*
 * Persists timelines and their clip and link rows in the timelines, timeline_clips and
 * timeline_links tables, and rebuilds them as FileRef snapshots. saveSnapshot is the main write
 * path: it inserts or updates the timeline row, replaces all its child rows and reads the result
 * back through loadSnapshot. Every statement runs through DbProvider's execute, and each call to
 * write bumps a volatile session counter so pages can compare sessions to notice changes. Timeline
 * reads share one select helper whose column order matches TIMELINE_COLUMNS.
 */
package com.dradara.sensor.db;

import com.dradara.desktop.db.SqliteConnector;
import com.dradara.engine.project.timeline.FileRef;
import com.dradara.engine.project.timeline.TimelineClip;
import com.dradara.engine.project.timeline.TimelineItem;
import com.dradara.engine.project.timeline.TimelineLink;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cydebex.core.db.DbProvider;

/**
 * Timeline store of the project database: timelines, their clips (render-log entries) and their
 * links (video sources).
 */
public class TimelineDatabase extends DbProvider {

    private static final String TIMELINE_COLUMNS = "timeline_id, name, startTime, duration, width, height, exportPath,"
            + " notes, timed_created, timed_updated";
    /** Rows returned by one {@link #findTimelines} call. */
    private static final int PAGE_SIZE = 500;

    /** Bumped on every write, so pages can tell the store changed. */
    private volatile long session;

    public TimelineDatabase(SqliteConnector connector) {
        super(connector);
    }

    /** Filter of the timeline list: a part of the name, or null for all. */
    public record TimelineQuery(String search) {
    }

    public long getSession() {
        return session;
    }

    public TimelineItem findTimeline(long id) {
        List<TimelineItem> rows = selectTimelines(" WHERE timeline_id = ?", List.of(id));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** One page of the matching timelines, newest first, from the given row offset. */
    public List<TimelineItem> findTimelines(TimelineQuery query, int offset) {
        // The name filter's argument goes in first, then page size and offset for LIMIT ? OFFSET
        // ?.
        List<Object> args = new ArrayList<>();
        String where = where(query, args);
        args.add(PAGE_SIZE);
        args.add(offset);
        // With offset 500 this returns the second page, rows 501 to 1000 in newest-first order.
        return selectTimelines(where + " ORDER BY timeline_id DESC LIMIT ? OFFSET ?", args);
    }

    public int countTimelines(TimelineQuery query) {
        List<Object> args = new ArrayList<>();
        // Shares where with findTimelines so the count matches the paged list; a null query counts
        // every timeline.
        return count("SELECT count(*) FROM timelines" + where(query, args), args);
    }

    /** Number of clips on the timeline. */
    public int countItems(long timelineId) {
        // Counts clip rows only; links are not included.
        return count("SELECT count(*) FROM timeline_clips WHERE timeline_id = ?", List.of(timelineId));
    }

    public long insert(TimelineItem item) {
        // The item's own timestamps are ignored: created and updated are both set to this moment,
        // and the returned key is the new timeline_id.
        long now = System.currentTimeMillis();
        return write("INSERT INTO timelines (name, startTime, duration, width, height, exportPath, notes, timed_created,"
                + " timed_updated) VALUES (?,?,?,?,?,?,?,?,?)", item.getName(), item.getStartTime(), item.getDuration(),
                item.getWidth(), item.getHeight(), item.getExportPath(), item.getNotes(), now, now);
    }

    public void update(TimelineItem item) {
        // The update time is always now and the created time is left as stored; the row is matched
        // by item.getId().
        write("UPDATE timelines SET name = ?, startTime = ?, duration = ?, width = ?, height = ?, exportPath = ?, notes = ?,"
                + " timed_updated = ? WHERE timeline_id = ?", item.getName(), item.getStartTime(), item.getDuration(),
                item.getWidth(), item.getHeight(), item.getExportPath(), item.getNotes(), System.currentTimeMillis(),
                item.getId());
    }

    /** Deletes the timeline with its clips and links. */
    public void delete(long timelineId) {
        // Clips and links are removed before the timeline row; each delete is its own write, so
        // the session rises by three.
        write("DELETE FROM timeline_clips WHERE timeline_id = ?", timelineId);
        write("DELETE FROM timeline_links WHERE timeline_id = ?", timelineId);
        write("DELETE FROM timelines WHERE timeline_id = ?", timelineId);
    }

    public long insertClip(TimelineClip clip) {
        // The clip's own id is not written; the database assigns clip_id, and the column is stored
        // as col.
        return write("INSERT INTO timeline_clips (timeline_id, render_id, col, enabled, clipOffset, trimIn, trimOut, speed,"
                + " volume) VALUES (?,?,?,?,?,?,?,?,?)", clip.timelineId(), clip.getEntryId(), clip.getColumn(),
                clip.isEnabled(), clip.getOffset(), clip.getTrimIn(), clip.getTrimOut(), clip.getSpeed(), clip.getVolume());
    }

    public long insertLink(TimelineLink link) {
        // As with insertClip, the link's id is left to the database and its key returned.
        return write("INSERT INTO timeline_links (timeline_id, source_id, enabled, rangeStart, rangeEnd) VALUES (?,?,?,?,?)",
                link.timelineId(), link.getSourceId(), link.isEnabled(), link.getRangeStart(), link.getRangeEnd());
    }

    /** The stored timeline with its clips and links, or null. */
    public FileRef loadSnapshot(long timelineId) {
        TimelineItem item = findTimeline(timelineId);
        if (item == null) return null;
        List<TimelineClip> clips = new ArrayList<>();
        List<TimelineLink> links = new ArrayList<>();
        execute(db -> {
            // Clips come back ordered by column, then by clip_id; links follow ordered by link_id.
            PreparedStatement ps = db.prepareStatement("SELECT clip_id, render_id, col, enabled, clipOffset, trimIn, trimOut,"
                    + " speed, volume FROM timeline_clips WHERE timeline_id = ? ORDER BY col, clip_id");
            ps.setLong(1, timelineId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                clips.add(new TimelineClip(rs.getLong(1), timelineId, rs.getLong(2), rs.getInt(3), rs.getBoolean(4),
                        rs.getLong(5), rs.getLong(6), rs.getLong(7), rs.getDouble(8), rs.getDouble(9)));
            }
            ps = db.prepareStatement("SELECT link_id, source_id, enabled, rangeStart, rangeEnd FROM timeline_links"
                    + " WHERE timeline_id = ? ORDER BY link_id");
            ps.setLong(1, timelineId);
            rs = ps.executeQuery();
            while (rs.next()) {
                links.add(new TimelineLink(rs.getLong(1), timelineId, rs.getLong(2), rs.getBoolean(3), rs.getLong(4),
                        rs.getLong(5)));
            }
        });
        return new FileRef(item, clips, links);
    }

    /**
     * Stores a snapshot: a new timeline is inserted, a stored one updated, and its clips and links
     * replaced by the snapshot's. Returns the snapshot as stored.
     */
    public FileRef saveSnapshot(FileRef ref) {
        long id = ref.getTimeline().getId();
        // Id 0 marks an unsaved timeline: it is inserted and the generated key is used for the
        // children; otherwise the row is updated and its old clips and links are deleted before
        // the snapshot's are added.
        if (id == 0) {
            id = insert(ref.getTimeline());
        } else {
            update(ref.getTimeline());
            write("DELETE FROM timeline_clips WHERE timeline_id = ?", id);
            write("DELETE FROM timeline_links WHERE timeline_id = ?", id);
        }
        for (TimelineClip c : ref.getClips()) {
            // Each clip is copied with id 0 and the stored timeline id, so it is bound to this
            // timeline whatever timelineId it carried; for example, a saved timeline 7 with 3
            // clips and 2 links costs 1 update, 2 deletes and 5 inserts, moving the session by 8.
            insertClip(new TimelineClip(0, id, c.getEntryId(), c.getColumn(), c.isEnabled(), c.getOffset(), c.getTrimIn(),
                    c.getTrimOut(), c.getSpeed(), c.getVolume()));
        }
        for (TimelineLink l : ref.getLinks()) {
            insertLink(new TimelineLink(0, id, l.getSourceId(), l.isEnabled(), l.getRangeStart(), l.getRangeEnd()));
        }
        // Reading back from the database gives the returned snapshot the new clip and link ids and
        // the stored timestamps.
        return loadSnapshot(id);
    }

    private static String where(TimelineQuery query, List<Object> args) {
        // A null query, null search or blank search gives no WHERE and adds no argument; otherwise
        // ' dusk ' is bound as '%dusk%'.
        if (query == null || query.search() == null || query.search().isBlank()) return "";
        args.add("%" + query.search().trim() + "%");
        return " WHERE name LIKE ?";
    }

    private List<TimelineItem> selectTimelines(String tail, List<Object> args) {
        List<TimelineItem> rows = new ArrayList<>();
        execute(db -> {
            PreparedStatement ps = db.prepareStatement("SELECT " + TIMELINE_COLUMNS + " FROM timelines" + tail);
            bind(ps, args);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                rows.add(new TimelineItem(rs.getLong(1), rs.getString(2), rs.getLong(3), rs.getLong(4), rs.getInt(5),
                        rs.getInt(6), rs.getString(7), rs.getString(8), rs.getLong(9), rs.getLong(10)));
            }
        });
        return rows;
    }

    private int count(String sql, List<Object> args) {
        int[] n = {0};
        execute(db -> {
            PreparedStatement ps = db.prepareStatement(sql);
            bind(ps, args);
            ResultSet rs = ps.executeQuery();
            n[0] = rs.next() ? rs.getInt(1) : 0;
        });
        return n[0];
    }

    /** Runs one statement; returns the generated key of an insert (0 otherwise). */
    private long write(String sql, Object... args) {
        long[] key = {0};
        execute(db -> {
            // Every statement is prepared asking for generated keys, so inserts, updates and
            // deletes share this helper; when no key comes back it stays 0.
            PreparedStatement ps = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            bind(ps, Arrays.asList(args));
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            key[0] = keys.next() ? keys.getLong(1) : 0;
        });
        session++;
        return key[0];
    }

    private static void bind(PreparedStatement ps, List<Object> args) throws SQLException {
        for (int i = 0; i < args.size(); i++) {
            // Placeholders are 1-based, so element i binds to i + 1.
            ps.setObject(i + 1, args.get(i));
        }
    }
}

/*
 * Stores and reads PreviewRequest rows in the render_log table through DbProvider's execute, using
 * prepared statements. A render is inserted as a RUNNING entry and its outcome later recorded with
 * updateFinished; readers page, count, look up by id or by time range, and the row readers map
 * through one select helper. Insert and the updates and delete that go through write bump a
 * volatile session counter that callers compare to notice changes. Filter SQL and its bound
 * arguments are built together, so placeholder order matches argument order.
 */
package com.dradara.sensor.db;

import com.dradara.desktop.db.SqliteConnector;
import com.dradara.preview.PreviewRequest;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.cydebex.core.db.DbProvider;

/**
 * Render-log store of the project database.
 */
public class RenderLogDb extends DbProvider {

    private static final String TABLE_NAME = "render_log";
    /**
     * This column order fixes the result positions 1 to 22 that select maps onto PreviewRequest;
     * the preview blob is left out and read only by loadPreview.
     */
    private static final String COLUMNS = "render_id, source_id, layerUid, layerName, displayName, filePath, width, height,"
            + " fps, format, hasAlpha, mixelWidth, mixelHeight, posX, posY, startTime, duration, status, fileSize, error,"
            + " timed_created, timed_finished";
    /** Rows returned by one {@link #queryRows} call. */
    private static final int PAGE_SIZE = 500;

    /** Bumped on every write, so pages can tell the log changed. */
    private volatile long session;

    public RenderLogDb(SqliteConnector connector) {
        super(connector);
    }

    /** Filters of the render log page; null fields match everything. */
    public record RenderLogQuery(PreviewRequest.RenderStatus status, Long sourceId, String indicatorType, String search) {
    }

    public long getSession() {
        return session;
    }

    /** Adds a render to the log and returns its id. */
    public long insert(PreviewRequest request) {
        long[] id = {0};
        execute(db -> {
            // render_id is left out of the column list so the database assigns it; the 21
            // placeholders follow this column order.
            PreparedStatement ps = db.prepareStatement("INSERT INTO " + TABLE_NAME
                    + " (source_id, layerUid, layerName, displayName, filePath, width, height, fps, format, hasAlpha,"
                    + " mixelWidth, mixelHeight, posX, posY, startTime, duration, status, fileSize, error, timed_created,"
                    + " timed_finished) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
            ps.setLong(1, request.nodeId());
            ps.setString(2, request.hash());
            ps.setString(3, request.title());
            ps.setString(4, request.deviceName());
            ps.setString(5, request.filePath());
            ps.setInt(6, request.width());
            ps.setInt(7, request.height());
            ps.setDouble(8, request.fps());
            ps.setString(9, request.format());
            ps.setBoolean(10, request.hasAlpha());
            ps.setInt(11, request.mixelWidth());
            ps.setInt(12, request.mixelHeight());
            ps.setInt(13, request.positionX());
            ps.setInt(14, request.positionY());
            ps.setLong(15, request.startTime());
            ps.setLong(16, request.durationMs());
            ps.setString(17, request.status().name());
            // fileSize and finishedAt are nullable Long values, so they go through DbProvider's
            // statementSetValue instead of setLong.
            statementSetValue(ps, 18, request.fileSize());
            ps.setString(19, request.error());
            ps.setLong(20, request.createdAt());
            statementSetValue(ps, 21, request.finishedAt());
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            // 0 is returned when no generated key comes back.
            id[0] = keys.next() ? keys.getLong(1) : 0;
        });
        session++;
        return id[0];
    }

    /** Stores how a render ended: status, file size, error and finish time. */
    public void updateFinished(PreviewRequest request) {
        // Only the four result columns change; the row is matched by request.id(), so the request
        // must carry the id that insert returned.
        write("UPDATE " + TABLE_NAME + " SET status = ?, fileSize = ?, error = ?, timed_finished = ? WHERE render_id = ?",
                ps -> {
                    ps.setString(1, request.status().name());
                    statementSetValue(ps, 2, request.fileSize());
                    ps.setString(3, request.error());
                    statementSetValue(ps, 4, request.finishedAt());
                    ps.setLong(5, request.id());
                });
    }

    public void setError(long renderId, String error) {
        write("UPDATE " + TABLE_NAME + " SET error = ? WHERE render_id = ?", ps -> {
            ps.setString(1, error);
            ps.setLong(2, renderId);
        });
    }

    public void delete(long renderId) {
        write("DELETE FROM " + TABLE_NAME + " WHERE render_id = ?", ps -> ps.setLong(1, renderId));
    }

    /** One page of the matching renders, newest first, from the given row offset. */
    public List<PreviewRequest> queryRows(RenderLogQuery query, int offset) {
        // where fills args with the filter values first; page size and offset are appended after
        // them to match LIMIT ? OFFSET ? at the end.
        List<Object> args = new ArrayList<>();
        String where = where(query, args);
        args.add(PAGE_SIZE);
        args.add(offset);
        // With offset 1000, rows 1001 to 1500 of the newest-first order come back, the third page.
        return select(where + " ORDER BY render_id DESC LIMIT ? OFFSET ?", args);
    }

    /**
     * Uses the same where clause as queryRows without paging, so it gives the total that the pages
     * split; the query must not be null, because where reads its fields directly.
     */
    public int countRows(RenderLogQuery query) {
        List<Object> args = new ArrayList<>();
        String sql = "SELECT count(*) FROM " + TABLE_NAME + where(query, args);
        int[] count = {0};
        execute(db -> {
            PreparedStatement ps = db.prepareStatement(sql);
            bind(ps, args);
            ResultSet rs = ps.executeQuery();
            count[0] = rs.next() ? rs.getInt(1) : 0;
        });
        return count[0];
    }

    /** Successful renders whose rendered range starts in [start, end), oldest first. */
    public List<PreviewRequest> findInRange(long start, long end) {
        // Half-open range: with start 1000 and end 2000, a render starting at 1000 is included and
        // one starting at 2000 is not; renders with the same start are ordered by render_id.
        return select(" WHERE status = ? AND startTime >= ? AND startTime < ? ORDER BY startTime, render_id",
                List.of(PreviewRequest.RenderStatus.SUCCESS.name(), start, end));
    }

    /** The render with this id, or null. */
    public PreviewRequest find(long renderId) {
        List<PreviewRequest> rows = select(" WHERE render_id = ?", List.of(renderId));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The stored preview PNG of a render, or null. */
    public byte[] loadPreview(long renderId) {
        byte[][] png = {null};
        execute(db -> {
            PreparedStatement ps = db.prepareStatement("SELECT preview FROM " + TABLE_NAME + " WHERE render_id = ?");
            ps.setLong(1, renderId);
            ResultSet rs = ps.executeQuery();
            // A missing row and a row with no stored image both give null.
            png[0] = rs.next() ? rs.getBytes(1) : null;
        });
        return png[0];
    }

    public void savePreview(long renderId, byte[] png) {
        execute(db -> {
            PreparedStatement ps = db.prepareStatement("UPDATE " + TABLE_NAME + " SET preview = ? WHERE render_id = ?");
            ps.setBytes(1, png);
            ps.setLong(2, renderId);
            ps.executeUpdate();
        });
    }

    private static String where(RenderLogQuery query, List<Object> args) {
        // The constant true condition lets each filter append with AND whether or not another came
        // before it.
        StringBuilder sb = new StringBuilder(" WHERE 1=1");
        if (query.status() != null) {
            sb.append(" AND status = ?");
            args.add(query.status().name());
        }
        if (query.sourceId() != null) {
            sb.append(" AND source_id = ?");
            args.add(query.sourceId());
        }
        // indicatorType is compared exactly against layerName; an empty string counts as no
        // filter.
        if (query.indicatorType() != null && !query.indicatorType().isEmpty()) {
            sb.append(" AND layerName = ?");
            args.add(query.indicatorType());
        }
        if (query.search() != null && !query.search().isBlank()) {
            sb.append(" AND (filePath LIKE ? OR layerName LIKE ? OR displayName LIKE ?)");
            // The search text is trimmed and wrapped in wildcards, then bound once for each of the
            // three LIKE placeholders: '  cam ' becomes '%cam%'.
            String like = "%" + query.search().trim() + "%";
            args.add(like);
            args.add(like);
            args.add(like);
        }
        return sb.toString();
    }

    private List<PreviewRequest> select(String tail, List<Object> args) {
        List<PreviewRequest> rows = new ArrayList<>();
        execute(db -> {
            PreparedStatement ps = db.prepareStatement("SELECT " + COLUMNS + " FROM " + TABLE_NAME + tail);
            bind(ps, args);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Positions follow COLUMNS; getLong reads SQL NULL as 0, so the nullable fileSize
                // and finish time are checked with getObject first to keep null. A status text
                // that is not a RenderStatus name makes valueOf throw IllegalArgumentException.
                rows.add(new PreviewRequest(rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getString(4),
                        rs.getString(5), rs.getString(6), rs.getInt(7), rs.getInt(8), rs.getDouble(9), rs.getString(10),
                        rs.getBoolean(11), rs.getInt(12), rs.getInt(13), rs.getInt(14), rs.getInt(15), rs.getLong(16),
                        rs.getLong(17), PreviewRequest.RenderStatus.valueOf(rs.getString(18)),
                        rs.getObject(19) == null ? null : rs.getLong(19), rs.getString(20), rs.getLong(21),
                        rs.getObject(22) == null ? null : rs.getLong(22)));
            }
        });
        return rows;
    }

    private static void bind(PreparedStatement ps, List<Object> args) throws SQLException {
        for (int i = 0; i < args.size(); i++) {
            // JDBC parameters are 1-based, so list element i fills placeholder i + 1.
            ps.setObject(i + 1, args.get(i));
        }
    }

    /**
     * A callback type of its own, because the binding lambdas call setters that throw
     * SQLException, which the standard functional interfaces do not allow.
     */
    private interface Binder {
        void bind(PreparedStatement ps) throws SQLException;
    }

    private void write(String sql, Binder binder) {
        execute(db -> {
            PreparedStatement ps = db.prepareStatement(sql);
            binder.bind(ps);
            ps.executeUpdate();
        });
        session++;
    }
}

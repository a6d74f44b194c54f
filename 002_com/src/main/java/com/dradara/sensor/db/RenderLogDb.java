package com.dradara.sensor.db;

import com.dradara.desktop.db.SqliteConnector;
import com.dradara.preview.PreviewRequest;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.cydebex.core.db.DbProvider;

/**
 * Render-log store of the project database.
 */
public class RenderLogDb extends DbProvider {

    private static final String TABLE_NAME = "render_log";

    public RenderLogDb(SqliteConnector connector) {
        super(connector);
    }

    /** Adds a render to the log and returns its id. */
    public long insert(PreviewRequest request) {
        long[] id = {0};
        execute(db -> {
            PreparedStatement ps = db.prepareStatement("INSERT INTO " + TABLE_NAME
                    + " (filePath, format, hasAlpha, status) VALUES (?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, request.filePath());
            ps.setString(2, request.format());
            ps.setBoolean(3, request.hasAlpha());
            ps.setString(4, request.status().name());
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            id[0] = keys.next() ? keys.getLong(1) : 0;
        });
        return id[0];
    }

    /** The stored preview PNG of a render, or null. */
    public byte[] loadPreview(long renderId) {
        byte[][] png = {null};
        execute(db -> {
            PreparedStatement ps = db.prepareStatement("SELECT preview FROM " + TABLE_NAME + " WHERE render_id = ?");
            ps.setLong(1, renderId);
            ResultSet rs = ps.executeQuery();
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
}

/*
 * Loads and saves video source records, the frame width and height, in sources_video. The two load
 * methods build the same single-row query by source id: one runs it on a Connection the caller
 * supplies, the other through the provider's own execution. Saving writes the id, width and height
 * with INSERT OR REPLACE.
 */
package com.dradara.sensor.db;

import java.sql.Connection;
import java.sql.PreparedStatement;

import com.dradara.project.model.Source;
import com.dradara.sensor.VideoSource;

import org.cydebex.core.db.DbConnector;
import org.cydebex.core.db.DbProvider;

public class VideoSourceDb extends DbProvider {

    public static final String TABLE_NAME = "sources_video";

    public VideoSourceDb(DbConnector db) {
        super(db);
    }

    /**
     * Selects by the model's local id; LIMIT 1 keeps at most one row even if several match.
     */
    private static String buildSelectSql(com.dradara.project.model.VideoSource o) {
        String sql = " SELECT * "
                + " FROM " + TABLE_NAME
                + " WHERE  " + Source.sourceIdColumn + "=" + o.getLocalId()
                + " LIMIT 1";
        return sql;
    }

    /**
     * Загрузка конкретной записи источника видео из БД.
     *
     * @param db
     *         - соединение с БД.
     * @param video
     *         - источник видео.
     */
    public final void loadVideoSource(Connection db, com.dradara.project.model.VideoSource video) {
        // Runs on the caller's connection, so the read can share work the caller is already doing
        // on that connection.
        this.fill(db, video, buildSelectSql(video));
    }

    /**
     * Заполнение конкретной записи источника видео из БД.
     *
     * @param video
     *         - источник видео.
     */
    private void fillVideoSource(com.dradara.project.model.VideoSource video) {
        // Same query as loadVideoSource, but the provider opens the connection itself.
        this.fill(video, buildSelectSql(video));
    }

    /**
     * Обновление конкретной записи источника видео в БД.
     *
     * @param video
     *         - источник видео.
     */
    public final void saveVideoSource(VideoSource video) {
        this.execute(db -> {
            // INSERT OR REPLACE is SQLite syntax: a row that conflicts on a unique key is replaced
            // rather than raising an error, so one call covers both first save and later updates.
            String sql = " INSERT OR REPLACE INTO " + TABLE_NAME + " ( " + com.dradara.project.model.VideoSource.sourceIdColumn + "," + com.dradara.project.model.VideoSource.widthColumn + ","
                    + com.dradara.project.model.VideoSource.heightColumn + ")"
                    + " VALUES (?,?,?)";
            PreparedStatement ps = db.prepareStatement(sql);
            ps.setLong(1, video.getId());
            statementSetValue(ps, 2, video.getImageSize().getWidth());
            statementSetValue(ps, 3, video.getImageSize().getHeight());
            ps.execute();
        });
    }
}

/*
 * Reads and writes the width and height of video sources in the sources_video table, keyed by
 * source id. Reads fill a VideoSourceModel from the first row matching its local id, either on a
 * connection the caller passes in or through the provider's own fill; saveVideoSource writes the
 * row with INSERT OR REPLACE.
 */
package com.dradara.sensor.db;

import com.dradara.desktop.model.VideoSourceModel;
import com.dradara.sensor.ImageSource;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.VideoSource;

import com.dradara.desktop.model.MediaFile;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.cydebex.core.db.DbConnector;
import org.cydebex.core.db.DbProvider;

public final class VideoSourceTable extends DbProvider {

    public static final String TABLE_NAME = "sources_video";

    public VideoSourceTable(DbConnector dbconnector) {
        super(dbconnector);
    }

    /**
     * Matches the source id column against the model's local id; LIMIT 1 keeps at most one row.
     */
    private static String findQuery(VideoSourceModel item) {
        return ""
                + " SELECT * "
                + " FROM " + VideoSourceTable.TABLE_NAME
                + " WHERE  " + MediaFile.SOURCE_ID + "=" + item.getLocalId()
                + " LIMIT 1";
    }

    public final void loadRecord(Connection connection, VideoSourceModel model) {
        fill(connection, model, findQuery(model));
    }

    private void fetchRecord(VideoSourceModel model) {
        fill(model, findQuery(model));
    }

    public final void saveVideoSource(VideoSource model) {
        execute(connection -> {
            // In SQLite, INSERT OR REPLACE deletes a row that conflicts on a unique or primary key
            // and then inserts the new one.
            String sqlInsert = ""
                    + " INSERT OR REPLACE INTO " + TABLE_NAME + " ( "
                    + VideoSourceModel.SOURCE_ID
                    + "," + VideoSourceModel.VIDEO_WIDTH
                    + "," + VideoSourceModel.VIDEO_HEIGHT
                    + ") VALUES (?,?,?)";
            PreparedStatement st = connection.prepareStatement(sqlInsert);
            // The counter walks the placeholders 1, 2, 3 in the column order above.
            int i = 1;
            st.setLong(i++, ((ProjectItem) model).getId());
            statementSetValue(st, i++, ((ImageSource) model).getImageSize().getWidth());
            statementSetValue(st, i++, ((ImageSource) model).getImageSize().getHeight());
            st.execute();
        });
    }
}

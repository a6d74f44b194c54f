/*
 * Keeps the image size of image sources in sources_image, one row per source id. load fills an
 * ImageSource from that row on the caller's connection, and save writes width and height for an
 * ImageSource2 through its own execute call.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.ImageSource2;
import com.dradara.desktop.model.ImageSource;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.cydebex.core.db.DbConnector;
import org.cydebex.core.db.DbProvider;

public class SourceImageProvider extends DbProvider {

    public static final String TABLE_NAME = "sources_image";

    public SourceImageProvider(DbConnector db) {
        super(db);
    }

    private static String buildSelectQuery(ImageSource atom) {
        return " SELECT *  FROM " + TABLE_NAME
                + " WHERE  " + com.dradara.project.model.Source.sourceIdColumn + "=" + atom.getLocalId()
                + " LIMIT 1";
    }

    public final void load(Connection connection, ImageSource atom) {
        fill(connection, atom, buildSelectQuery(atom));
    }

    private void loadRecord(ImageSource atom) {
        fill(atom, buildSelectQuery(atom));
    }

    public final void save(ImageSource2 source) {
        execute(connection -> {
            // SQLite's INSERT OR REPLACE deletes any row that conflicts on a unique or primary key
            // and then inserts the new one. So if the source id column is unique, a single save
            // both creates a row and overwrites an existing size.
            PreparedStatement ps = connection.prepareStatement(""
                    .concat(" INSERT OR REPLACE INTO ").concat(TABLE_NAME).concat(" ( ")
                    .concat(ImageSource.sourceIdColumn).concat(",")
                    .concat(ImageSource.imageWidthKey).concat(",")
                    .concat(ImageSource.imageHeightKey)
                    .concat(") VALUES (?,?,?)")
            );

            ps.setLong(1, source.getId());
            statementSetValue(ps, 2, source.getImageSize().getWidth());
            statementSetValue(ps, 3, source.getImageSize().getHeight());

            ps.execute();
        });
    }
}

/*
 * Keeps each image source's width and height in sources_image, one row per source id. Loading
 * builds a LIMIT 1 SELECT on the item's local id and lets the inherited fill copy that row into
 * the ImageSource, either on a caller's Connection or on the provider's own. Saving writes the
 * width and height through execute.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.ImageSource2;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.cydebex.core.db.DbConnector;
import org.cydebex.core.db.DbProvider;

import com.dradara.desktop.model.ImageSource;
import com.dradara.desktop.model.MediaFile;

public final class ImageSourceProvider extends DbProvider {
    public static final String TABLE = "sources_image";

    public ImageSourceProvider(DbConnector connector) {
        super(connector);
    }

    private static String selectByImage(ImageSource item) {
        return " SELECT *  FROM " + TABLE + " WHERE  " + MediaFile.SOURCE_ID + "=" + item.getLocalId() + " LIMIT 1";
    }

    /**
     * Runs on the Connection the caller passes in, so it can take part in work the caller already
     * has open on that connection.
     */
    public final void fillImage(Connection connection, ImageSource item) {
        this.fill(connection, item, selectByImage(item));
    }

    private void fillImage(ImageSource item) {
        this.fill(item, selectByImage(item));
    }

    public final void saveImageSize(ImageSource2 imageItem) {
        this.execute((connection) -> {
            PreparedStatement ps;
            // INSERT OR REPLACE is SQLite syntax that deletes any row conflicting on a unique or
            // primary key before inserting. Where the source id column carries such a key, saving
            // again for the same source overwrites its size.
            ps = connection.prepareStatement(
                    " INSERT OR REPLACE INTO " + TABLE + " ( "
                            + ImageSource.sourceIdColumn + ","
                            + ImageSource.imageWidthKey + ","
                            + ImageSource.imageHeightKey + ") VALUES (?,?,?)"
            );
            ps.setLong(1, imageItem.getId());
            statementSetValue(ps, 2, Double.valueOf(imageItem.getImageSize().getWidth()));
            statementSetValue(ps, 3, Double.valueOf(imageItem.getImageSize().getHeight()));
            ps.execute();
        });
    }

}

/*
 * Binds the camera-stats storage logic inherited from CameraStatsDb to the sources_telemiger
 * table.
 */
package com.dradara.sensor.db;

import org.cydebex.core.db.DbConnector;

public class SourcesTelemigerDb extends CameraStatsDb {

    public static final String TABLE_NAME = "sources_telemiger";

    public SourcesTelemigerDb(DbConnector db) {
        super(db, TABLE_NAME);
    }
}

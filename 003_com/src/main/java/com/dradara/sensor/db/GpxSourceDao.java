/*
 * Binds the sources_gpx table to CameraStatsDb, adding no behaviour of its own.
 */
package com.dradara.sensor.db;

import org.cydebex.core.db.DbConnector;

public final class GpxSourceDao extends CameraStatsDb {

    public static final String TABLE_NAME = "sources_gpx";

    public GpxSourceDao(DbConnector dbConnector) {
        super(dbConnector, TABLE_NAME);
    }
}

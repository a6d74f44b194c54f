package com.dradara.sensor.db;

import org.cydebex.core.db.DbConnector;

/**
 * Source table bound to the "sources_telemiger" name; all behaviour comes from CameraStatsDb.
 */
public final class TelemigerSourceTable extends CameraStatsDb {

    public static final String TABLE_NAME = "sources_telemiger";

    public TelemigerSourceTable(DbConnector dbconnector) {
        super(dbconnector, TABLE_NAME);
    }
}

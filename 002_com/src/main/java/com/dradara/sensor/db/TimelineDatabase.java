package com.dradara.sensor.db;

import com.dradara.desktop.db.SqliteConnector;

import org.cydebex.core.db.DbProvider;

/**
 * Timeline store of the project database.
 */
public class TimelineDatabase extends DbProvider {

    public TimelineDatabase(SqliteConnector connector) {
        super(connector);
    }
}

/*
 * Ties the shared schema manager to this desktop application. It supplies a fixed application id,
 * the schema version and the SQL for the table that records which version each application has
 * reached.
 */
package com.dradara.desktop.db;

import org.cydebex.core.db.DbConnector;
import org.cydebex.core.db.DbSupportManager;

public final class DesktopDbManager extends DbSupportManager {
    public static final String APP_ID = "com.dradara.desktop";
    /**
     * Passed to the base manager together with APP_ID in the constructor.
     */
    public static final int DB_VERSION = 4;

    public DesktopDbManager(DbConnector connector) {
        super(connector, APP_ID, DB_VERSION);
    }

    @Override
    protected String getSQLCreateDBVersion() {
        // applicationId is UNIQUE, so each application has at most one row in dbversions; version
        // defaults to 0 when a row is inserted without one.
        return "CREATE TABLE IF NOT EXISTS dbversions ("
                + "  dbVersionId INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "  applicationId TEXT NOT NULL UNIQUE,"
                + "  version INTEGER DEFAULT 0" + ")";
    }
}

/*
 * Opens the database through the inherited provider, runs the desktop schema setup on its
 * connector and closes it again; initDatabase returns false only when open() fails, and true
 * otherwise.
 */
package com.dradara.desktop.db;

import org.cydebex.core.db.DbProvider;

public final class DbSetupProvider extends DbProvider {

    public DbSetupProvider(SqliteConnector connector) {
        super(connector);
    }

    private static String trimOrEmpty(String value) {
        return (value == null ? "" : value).trim();
    }

    public boolean initDatabase() {
        if (!open()) {
            return false;
        }
        getConnection();
        final DesktopDbManager manager = new DesktopDbManager(getDbConnector());
        // Setup runs on the provider's connector while the provider holds the database open;
        // close() follows so the provider does not stay open after setup.
        manager.setupDataBase();
        close();
        return true;
    }
}

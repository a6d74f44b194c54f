/*
 * Supplies JDBC connections to a SQLite database file whose path is fixed at construction; a new
 * connection comes from DriverManager on every getConnection call.
 */
package com.dradara.desktop.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.cydebex.core.db.DbConnector;

public final class SqliteConnector extends DbConnector {
    protected static final String DRIVER_CLASS = "org.sqlite.JDBC";
    private final String dbPath;

    public SqliteConnector(String dbPath) {
        this.dbPath = dbPath;
    }

    private String getPath() {
        return dbPath;
    }

    private String getUrl() {
        // For example, a dbPath of "data/app.db" gives the URL "jdbc:sqlite:data/app.db".
        return "jdbc:sqlite:" + dbPath;
    }

    @Override
    public Connection getConnection() throws SQLException {
        try {
            // The driver class is loaded before DriverManager looks up the URL; any load failure
            // is rethrown as an SQLException without the original cause.
            Class.forName(DRIVER_CLASS);
        } catch (Exception e) {
            throw new SQLException("SQLite driver couldn't be loaded!");
        }

        return DriverManager.getConnection(getUrl());
    }
}

/*
 * Abstract source of JDBC connections; subclasses decide how each one is opened.
 */
package org.cydebex.core.db;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class DbConnector {
    public abstract Connection getConnection()
            throws SQLException;
}

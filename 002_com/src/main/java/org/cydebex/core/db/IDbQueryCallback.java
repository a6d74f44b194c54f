package org.cydebex.core.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Work run on a connection that DbProvider.execute opens and closes.
 */
public interface IDbQueryCallback {

    void run(Connection connection) throws SQLException;

}

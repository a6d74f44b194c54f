/*
 * Runs SQL on connections from a DbConnector, opening a fresh connection for each unit of work and
 * closing it afterwards. The work goes through execute or executeSqlFile, which hold one lock
 * shared by all instances, open, run, then close, so a callback must not keep the Connection it is
 * given. The fill and executeRow helpers read results into models or into name/value cells. The
 * statementSetValue overloads bind possibly-null values to prepared statements, and the id helpers
 * derive counts and next ids from single-value queries.
 */
package org.cydebex.core.db;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.cydebex.core.model.Model;
import org.cydebex.core.model.ModelList;
import org.cydebex.core.model.attrs.BooleanAttr;
import org.cydebex.core.model.attrs.DoubleAttr;
import org.cydebex.core.model.attrs.IntegerAttr;
import org.cydebex.core.model.attrs.LongAttr;
import org.cydebex.core.model.attrs.StringAttr;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class DbProvider {

    protected static final Logger Log = LogManager.getLogger(DbProvider.class);

    private final DbConnector mDbConnector;
    /**
     * Connection of the current unit of work; set by open, cleared by close.
     */
    private Connection mConnection;

    /**
     * Static, so every provider instance in the process serialises its database work on this one
     * lock.
     */
    private static final transient Object sLock = new Object();

    public DbProvider(DbConnector dbConnector) {
        mDbConnector = dbConnector;
    }

    protected DbConnector getDbConnector() {
        return mDbConnector;
    }

    protected Connection getConnection() {
        return mConnection;
    }

    /**
     * Asks the connector for a new connection while holding the lock and returns whether one was
     * obtained; a SQLException from the connector is logged and yields false with the field null.
     */
    public boolean open() {
        synchronized (sLock) {
            mConnection = null;
            try {
                if (mConnection != null) {
                    if (!mConnection.isClosed()) {
                        return true;
                    }
                    mConnection = null;
                }

                mConnection = getDbConnector().getConnection();

            } catch (SQLException e) {
                mConnection = null;
                Log.error(e);
            }
        }

        if (mConnection != null) {
            return true;
        }

        return false;
    }

    /**
     * Does nothing when no connection is held; otherwise the finally block clears the field even
     * if close fails, so the next open starts clean.
     */
    public void close() {
        if (mConnection == null) {
            return;
        }
        synchronized (sLock) {
            try {
                mConnection.close();
            } catch (SQLException e) {
                Log.error(e);
            } finally {
                mConnection = null;
            }
        }
    }

    /**
     * Runs every statement of a classpath SQL script on one connection. The lock is re-entrant, so
     * the nested open and close calls take it again without blocking.
     */
    public void executeSqlFile(String sqlFile) {
        synchronized (sLock) {
            if (!open()) {
                return;
            }
            Connection connect = getConnection();
            List<String> statements;
            try {
                statements = SqlParser.parseSqlFile(sqlFile);
                // A null list means the resource was not found, so nothing is executed.
                if (statements == null) {
                    return;
                }
                Log.debug("Execute SQL File: " + sqlFile);
                Statement stm = connect.createStatement();
                for (String sql : statements) {
                    Log.debug(sql);
                    // Each statement has its own try, so a failing statement is logged and the
                    // rest still run.
                    try {
                        stm.execute(sql);
                    } catch (SQLException e) {
                        Log.error(e);
                    }
                }
            } catch (SQLException e) {
                Log.error(e);
            } catch (IOException e) {
                Log.error(e);
            }
            close();
        }
    }

    /**
     * Opens a connection, hands it to the callback and closes it afterwards, all under the shared
     * lock; if open fails the callback is not called. A SQLException from the callback is logged
     * and does not reach the caller.
     */
    public void execute(IDbQueryCallback query) {
        synchronized (sLock) {
            if (!open()) {
                return;
            }
            Connection connect = getConnection();
            try {
                query.run(connect);
            } catch (SQLException e) {
                Log.error(e);
                e.printStackTrace();
            }
            close();
        }
    }

    public void fill(ModelList models, String sql) {
        execute(connection -> {
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery(sql);
            models.read(rs);
        });
    }

    /**
     * Mutable holder so the lambda in fill(Model, String) can report a result, since captured
     * locals must be effectively final.
     */
    private static class IsFill {
        boolean value = false;
    }

    /**
     * Moves to the first row before passing the result set to the model; returns false when the
     * query yields no rows or throws, the exception going to java.util.logging rather than the
     * class logger.
     */
    public boolean fill(Connection connection, Model model, String sql) {
        Statement st;
        ResultSet rs;
        try {
            st = connection.createStatement();
            rs = st.executeQuery(sql);
            if (!rs.next()) {
                return false;
            }
            model.read(rs);
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger(DbProvider.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        return true;
    }

    public boolean fill(Model model, String sql) {
        IsFill isFill = new IsFill();
        // If open fails the callback never runs and the holder keeps its default false.
        execute(connection -> isFill.value = fill(connection, model, sql));
        return isFill.value;
    }

    public static class Cell {
        public String name;
        public String value;

        public Cell(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public static class CellList extends ArrayList<Cell> {
        public String getValue(String name) {
            // returns the value of the first cell; the name is not compared
            for (Cell cell : this) {
                return cell.value;
            }
            return null;
        }
    }

    public static String strNotNull(String val) {
        return val == null ? "" : val;
    }

    /**
     * Null is bound as false, not as SQL NULL.
     */
    public static void statementSetValue(PreparedStatement statement,
                                         int index, Boolean val) throws SQLException {
        statement.setBoolean(index, val == null ? false : val);
    }

    /**
     * Attr overloads unwrap the held value and delegate to the plain-type overload, so null
     * handling follows that overload; the attr itself must be non-null.
     */
    public static void statementSetValue(PreparedStatement statement,
                                         int index, BooleanAttr val) throws SQLException {
        statementSetValue(statement, index, val.get());
    }

    /**
     * Null is bound as an empty string, not as SQL NULL.
     */
    public static void statementSetValue(PreparedStatement statement,
                                         int index, String val) throws SQLException {
        statement.setString(index, val == null ? "" : val);
    }

    public static void statementSetValue(PreparedStatement statement,
                                         int index, StringAttr val) throws SQLException {
        statementSetValue(statement, index, val.get());
    }

    /**
     * Numeric and byte-array overloads bind null as SQL NULL with the matching java.sql.Types
     * code, e.g. a null Long becomes setNull(index, BIGINT).
     */
    public static void statementSetValue(PreparedStatement statement,
                                         int index, Long val) throws SQLException {

        if (val == null) {
            statement.setNull(index, Types.BIGINT);
        } else {
            statement.setLong(index, val);
        }
    }

    public static void statementSetValue(PreparedStatement statement,
                                         int index, LongAttr val) throws SQLException {
        statementSetValue(statement, index, val.get());
    }

    public static void statementSetValue(PreparedStatement statement,
                                         int index, Double val) throws SQLException {
        if (val == null) {
            statement.setNull(index, Types.DOUBLE);
        } else {
            statement.setDouble(index, val);
        }
    }

    public static void statementSetValue(PreparedStatement statement,
                                         int index, DoubleAttr val) throws SQLException {
        statementSetValue(statement, index, val.get());
    }

    public static void statementSetValue(PreparedStatement statement,
                                         int index, BigDecimal val) throws SQLException {

        if (val == null) {
            statement.setNull(index, Types.DECIMAL);
        } else {
            statement.setBigDecimal(index, val);
        }
    }

    /**
     * The Integer is widened and bound with setLong; null becomes an INTEGER-typed NULL.
     */
    public static void statementSetValue(PreparedStatement statement,
                                         int index, Integer val) throws SQLException {

        if (val == null) {
            statement.setNull(index, Types.INTEGER);
        } else {
            statement.setLong(index, val);
        }
    }

    public static void statementSetValue(PreparedStatement statement,
                                         int index, byte[] val) throws SQLException {

        if (val == null) {
            statement.setNull(index, Types.BLOB);
        } else {
            statement.setBytes(index, val);
        }
    }

    public static void statementSetValue(PreparedStatement statement,
                                         int index, IntegerAttr val) throws SQLException {

        statementSetValue(statement, index, val.get());
    }

    /**
     * Reads only the first row, one Cell per column with the metadata column name and the value as
     * a string, columns indexed from 1; an empty result gives an empty list. The caller's
     * connection is left open.
     */
    public CellList executeRow(Connection connect, String sql) throws SQLException {
        CellList cellList = new CellList();
        Statement st = connect.createStatement();
        ResultSet rs = st.executeQuery(sql);
        ResultSetMetaData rsMeta = rs.getMetaData();

        int columnCnt = rsMeta.getColumnCount();

        if (rs.next()) {
            for (int i = 1; i <= columnCnt; i++) {
                cellList.add(new Cell(rsMeta.getColumnName(i), rs.getString(i)));
            }
        }
        return cellList;
    }

    /**
     * Same as executeRow(Connection, String) but inside execute, so it opens and closes its own
     * connection; if open fails the list comes back empty.
     */
    public CellList executeRow(String sql) {
        CellList cellList = new CellList();
        execute(connection -> {
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery(sql);
            ResultSetMetaData rsMeta;

            rsMeta = rs.getMetaData();

            int columnCnt = rsMeta.getColumnCount();

            if (rs.next()) {
                for (int i = 1; i <= columnCnt; i++) {
                    cellList.add(new Cell(rsMeta.getColumnName(i), rs.getString(i)));
                }
            }
        });
        return cellList;
    }

    /**
     * Relies on the query having one column, since getValue returns the first cell whatever its
     * name. An empty list or value gives 0; a table of 42 rows yields the cell "42" and returns
     * 42. The table name goes into the SQL text as given.
     */
    protected int getRowCount(String tableName) {
        String sql = " SELECT count(*) as cnt FROM " + tableName;
        CellList cl = executeRow(sql);
        String val = cl.getValue("cnt");
        if (val == null || val.length() == 0) {
            return 0;
        }
        return Integer.parseInt(val);
    }

    /**
     * MAX over an empty table is NULL, which getString reads as null, so the result is 0; ids 3, 5
     * and 7 give 7.
     */
    protected Long getLastId(String tableName, String fieldName) {
        String sql = " SELECT MAX(" + fieldName + ") as nextid  FROM " + tableName;
        CellList cl = executeRow(sql);
        String val = cl.getValue("nextid");
        if (val == null || val.length() == 0) {
            return 0L;
        }
        return Long.parseLong(val);
    }

    /**
     * One more than getLastId: 1 for an empty table, 8 when the highest id is 7.
     */
    protected Long getNextId(String tableName, String fieldName) {
        return getLastId(tableName, fieldName) + 1;
    }
}

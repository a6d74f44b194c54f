/*
 * Runs database work over a JDBC connection obtained from a DbConnector, under one static lock
 * shared by every instance. Each public operation (execute, executeSqlFile, and the fill and
 * executeRow overloads built on execute) asks the connector for a connection, runs a callback or a
 * list of statements, logs any SQLException instead of throwing it, and then closes the
 * connection. Results leave the lambdas through captured objects: a ModelList or Model is filled
 * in place, a CellList is appended to, and a small holder carries a boolean back. Static
 * statementSetValue overloads bind nullable values and model attributes to PreparedStatement
 * parameters, turning null into a default or a typed SQL NULL.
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

/**
 * Cydebex Data Base helper
 */
public abstract class DbProvider {

    protected static final org.apache.logging.log4j.Logger Log = LogManager.getLogger(DbProvider.class);

    /**
     * Static, so all DbProvider instances and subclasses queue on the same monitor, not just on
     * their own instance.
     */
    private static final transient Object lock = new Object();
    private final DbConnector connector;

    /**
     * Set by open and cleared by close. It stays null while no work is running.
     */
    private Connection connection;

    public DbProvider(DbConnector connector){
        this.connector = connector;
    }

    protected DbConnector getDbConnector(){
        return connector;
    }

    protected Connection getConnection(){
        return connection;
    }

    /**
     * Open database connection
     *
     * @return false if error
     */
    public boolean open(){
        // execute and executeSqlFile call open while already holding this lock. Java monitors are
        // reentrant, so the nested synchronized does not block.
        synchronized(lock){
            connection = null;
            try{
                if(connection != null){
                    if(!connection.isClosed()){
                        return true;
                    }
                    connection = null;
                }
                final Connection con = getDbConnector().getConnection();
                connection = con;
            }catch(SQLException ex){
                connection = null;
                Log.error(ex);
            }
        }

        // Returns false when the connector threw or handed back null.
        return connection != null;
    }

    /**
     * Close database connection.
     */
    public void close(){
        // Checked before the lock is taken, so a call with nothing open returns at once.
        if(connection == null){
            return;
        }

        synchronized(lock){
            try{
                connection.close();
            }catch(SQLException e){
                Log.error(e);
            }finally{
                // Cleared in finally, so a failed close still leaves the provider ready for the
                // next open.
                connection = null;
            }
        }
    }

    /**
     * Runs a classpath SQL script one statement at a time on a single Statement. A missing
     * resource makes parseSqlFile return null, and the method then does nothing more.
     */
    public void executeSqlFile(String fileName){
        synchronized(lock){
            if(!open()){
                return;
            }

            try{
                List<String> statements = SqlParser.parseSqlFile(fileName);
                if(statements == null){
                    return;
                }
                Log.debug("Execute SQL File: " + fileName);

                Statement st = getConnection().createStatement();
                for(String sql : statements){
                    Log.debug(sql);
                    // Each statement has its own catch, so one failing statement is logged and the
                    // rest of the script still runs.
                    try{
                        st.execute(sql);
                    }catch(SQLException ex){
                        Log.error(ex);
                    }
                }
            }catch(SQLException ex){
                Log.error(ex);
            }catch(IOException ex){
                Log.error(ex);
            }
            close();
        }
    }

    /**
     * Execute database query
     */
    public void execute(IDbQueryCallback callback){
        // Holding the lock across open, callback and close means callbacks from different threads
        // never share or interleave on the connection. A SQLException from the callback is logged,
        // and the connection is closed afterwards.
        synchronized(lock){
            if(!open()){
                return;
            }

            try{
                callback.run(getConnection());
            }catch(SQLException e){
                Log.error(e);
                e.printStackTrace();
            }

            close();
        }
    }

    /**
     * Passes the whole result set to the list's read method inside execute, so the list is filled
     * in place. If open fails, it is left untouched.
     */
    public void fill(ModelList list, String sql){
        execute((connection) -> {
            ResultSet rs = connection.createStatement().executeQuery(sql);
            list.read(rs);
        });
    }

    /**
     * Lambdas can only capture effectively final locals, so the result of the inner fill travels
     * back through this mutable field.
     */
    private static class BooleanHolder {
        boolean filled = false;
    }

    /**
     * Reads only the first row. An empty result or a SQLException gives false, and the exception
     * is logged through java.util.logging rather than the class's log4j logger.
     */
    public boolean fill(Connection connection, Model model, String sql){
        try{
            ResultSet rs = connection.createStatement().executeQuery(sql);
            if(!rs.next()){
                return false;
            }

            model.read(rs);
            return true;
        }catch(SQLException ex){
            java.util.logging.Logger.getLogger(DbProvider.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
    }

    /**
     * Also returns false when open fails, because the callback never runs and the holder keeps its
     * default.
     */
    public boolean fill(Model model, String sql){
        BooleanHolder holder = new BooleanHolder();
        execute((connection) -> {
            holder.filled = fill(connection, model, sql);
        });
        return holder.filled;
    }

    /**
     * Builds one Cell per column of the first row only, taking the name from the metadata and the
     * value as text. With no rows the list is empty. Unlike the overload below, this one throws
     * SQLException to the caller.
     */
    public CellList executeRow(Connection connection, String sql) throws SQLException{
        final CellList result = new CellList();
        final ResultSet rs = connection.createStatement().executeQuery(sql);
        final ResultSetMetaData meta = rs.getMetaData();
        final int colCount = meta.getColumnCount();
        if(rs.next()){
            for(int i = 1; i <= colCount; i++){
                result.add(new Cell(meta.getColumnName(i), rs.getString(i)));
            }
        }
        return result;
    }

    /**
     * Opens its own connection through execute. On any failure the list stays empty, and lookups
     * on it then return null.
     */
    public CellList executeRow(String sql){
        final CellList result = new CellList();
        execute((connection) -> {
            final ResultSet rs = connection.createStatement().executeQuery(sql);
            final ResultSetMetaData meta = rs.getMetaData();
            final int colCount = meta.getColumnCount();
            if(rs.next()){
                for(int i = 1; i <= colCount; i++){
                    result.add(new Cell(meta.getColumnName(i), rs.getString(i)));
                }
            }
        });
        return result;
    }

    protected int getRowCount(String tableName){
        int result = 0;

        // For a table with 42 rows, the list holds one cell named cnt with the value "42", and the
        // method returns 42.
        CellList row = executeRow(" SELECT count(*) as cnt FROM " + tableName);

        String val = row.getValue("cnt");
        // Covers a failed query, whose empty CellList makes getValue return null, so the count
        // falls back to 0.
        if(val == null || val.length() == 0){
            return result;
        }
        result = Integer.parseInt(val);
        return result;
    }

    protected Long getLastId(String tableName, String colName){
        String col = " SELECT MAX(" + colName + ") as nextid ";
        String sql = col + " FROM " + tableName;

        CellList row = executeRow(sql);

        String val = row.getValue("nextid");
        // MAX over an empty table is SQL NULL, which getString returns as null, so the result is
        // 0. If the highest id is 41, this gives 41 and getNextId gives 42.
        return (val == null || val.length() == 0) ? 0L : Long.parseLong(val);
    }

    protected Long getNextId(String tableName, String colName){
        return getLastId(tableName, colName) + 1;
    }

    public static class Cell {
        public String name = null;
        public String value = null;

        public Cell(String name, String value){
            this.name = name;
            this.value = value;
        }
    }

    public static class CellList extends ArrayList<Cell> {

        /**
         * Returns the first cell whose name matches ignoring case, so "CNT" and "cnt" both find
         * the count column. Returns null when nothing matches. nm must be non-null.
         */
        public String getValue(String nm){
            for(Cell cell : this){
                if(nm.equalsIgnoreCase(cell.name)){
                    return cell.value;
                }
            }
            return null;
        }
    }


    public static String strNotNull(String s){
        return s == null ? "" : s;
    }

    ///
    /// Set Statement parameters
    ///
    public static void statementSetValue(PreparedStatement statement,
                                         int i, Boolean value) throws SQLException{
        // A null Boolean is bound as false, not as SQL NULL.
        if(value == null){
            value = false;
        }
        statement.setBoolean(i, value);
    }

    public static void statementSetValue(PreparedStatement statement,
                                         int i, BooleanAttr attr) throws SQLException{
        // Each Attr overload passes attr.get() to the plain-value overload, so attr itself must be
        // non-null while its value may be null.
        statementSetValue(statement, i, attr.get());
    }

    public static void statementSetValue(PreparedStatement statement,
                                         int i, String value) throws SQLException{
        // A null String is bound as an empty string, not as SQL NULL.
        if(value == null){
            value = "";
        }
        statement.setString(i, value);
    }

    public static void statementSetValue(PreparedStatement statement,
                                         int i, StringAttr attr) throws SQLException{
        statementSetValue(statement, i, attr.get());
    }

    public static void statementSetValue(PreparedStatement statement,
                                         int i, Long value) throws SQLException{
        if(value == null){
            // Null numeric and binary values are bound as SQL NULL with a type code that matches
            // the Java type.
            statement.setNull(i, java.sql.Types.BIGINT);
        }else{
            statement.setLong(i, value);
        }
    }

    public static void statementSetValue(PreparedStatement statement,
                                         int i, LongAttr attr) throws SQLException{
        statementSetValue(statement, i, attr.get());
    }

    public static void statementSetValue(PreparedStatement statement,
                                         int i, Double value) throws SQLException{
        if(value == null){
            statement.setNull(i, Types.DOUBLE);
        }else{
            statement.setDouble(i, value);
        }
    }

    public static void statementSetValue(PreparedStatement st,
                                         int i, DoubleAttr attr) throws SQLException{
        statementSetValue(st, i, attr.get());
    }

    public static void statementSetValue(PreparedStatement st,
                                         int i, BigDecimal value) throws SQLException{
        if(value == null){
            st.setNull(i, Types.DECIMAL);
        }else{
            st.setBigDecimal(i, value);
        }
    }

    public static void statementSetValue(PreparedStatement statement,
                                         int i, Integer value) throws SQLException{
        if(value == null){
            statement.setNull(i, java.sql.Types.INTEGER);
        }else{
            // A non-null Integer is bound with setLong, widened to long, while a null uses the
            // INTEGER type code.
            statement.setLong(i, value);
        }
    }

    public static void statementSetValue(PreparedStatement statement,
                                         int i, byte[] value) throws SQLException{
        if(value == null){
            statement.setNull(i, Types.BLOB);
        }else{
            statement.setBytes(i, value);
        }
    }


    public static void statementSetValue(PreparedStatement statement,
                                         int i, IntegerAttr attr) throws SQLException{
        statementSetValue(statement, i, attr.get());
    }

}

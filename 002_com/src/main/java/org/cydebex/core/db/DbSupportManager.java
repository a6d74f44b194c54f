/*
 * Brings a database schema up to the version this application expects, tracking the stored version
 * per application id in the dbversions table. setupDataBase ensures that table and a row for the
 * id exist, starting at version 0, runs sql/setup/create.sql when the stored version is 0, then
 * each upgrade-N.sql from the stored version plus one up to the target, and finally writes the
 * target version back. The cached version list is reloaded after each change and is what the setup
 * steps consult.
 */
package org.cydebex.core.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.cydebex.core.models.DbTable;
import org.cydebex.core.models.DbTableList;
import org.cydebex.core.models.DbVersion;
import org.cydebex.core.models.DbVersionList;

public abstract class DbSupportManager extends DbProvider {

    /**
     * The application id keys this application's row in dbversions; dbVersion is the schema
     * version the code expects.
     */
    protected DbSupportManager(DbConnector dbConnector, String applicationId, int dbVersion) {
        super(dbConnector);
        mApplicationId = applicationId;
        mAppDbVersion = dbVersion;

        mDbVersionList = new DbVersionList();
    }

    protected static final String DB_VERSION_NAME = "dbversions";

    private static final String CREATE_QUERIES = "create.sql";
    private static final String UPGRADE_QUERIES_PREFIX = "upgrade-";
    private static final String UPGRADE_QUERIES_SUFFIX = ".sql";

    private final String mApplicationId;
    private final int mAppDbVersion;

    private String getApplicationId() {
        return mApplicationId;
    }

    private int getAppDbVersion() {
        return mAppDbVersion;
    }

    private DbVersionList mDbVersionList;

    public DbTableList getDbTableList() {
        DbTableList list = new DbTableList();
        fill(list, " SHOW TABLES");
        return list;
    }

    /**
     * Unlike the inherited getRowCount(String), a null count is not mapped to 0, so
     * Integer.parseInt throws NumberFormatException.
     */
    public int getRowCount(DbTable table) {
        String sql = " SELECT count(*) as cnt FROM " + table.attrName().get();
        CellList cl = executeRow(sql);
        return Integer.parseInt(cl.getValue("cnt"));
    }

    /**
     * Replaces the cached list with the row for this application id; only the first matching row
     * is kept.
     */
    private void reloadDbVersionList(Connection connection)
            throws SQLException {
        mDbVersionList = new DbVersionList();
        String sql = "SELECT * FROM " + DB_VERSION_NAME
                + " WHERE applicationId=?";

        PreparedStatement stm = connection.prepareStatement(sql);
        stm.setString(1, getApplicationId());
        ResultSet rs = stm.executeQuery();
        if (rs.next()) {
            DbVersion dbVersion = new DbVersion();
            dbVersion.read(rs);
            mDbVersionList.add(dbVersion);
        }
    }

    /**
     * SQL for Create tables 'dbversions'
     *
     * @return string SQL
     */
    protected abstract String getSQLCreateDBVersion();

    /**
     * Returns at once when the cached list already holds this application. Otherwise runs the
     * subclass's create statement, which therefore has to succeed when the table already exists,
     * then inserts a version-0 row only if none is found for the id.
     */
    private void initDbVersionTables() {
        if (mDbVersionList.getByApplicationId(getApplicationId()) != null) {
            return;
        }
        execute(connection -> {
            String sql = getSQLCreateDBVersion();
            Statement stm = connection.createStatement();
            stm.executeUpdate(sql);

            reloadDbVersionList(connection);
            if (mDbVersionList.getByApplicationId(getApplicationId()) != null) {
                return;
            }

            // добавление записи обновления БД
            sql = "INSERT INTO " + DB_VERSION_NAME
                    + " (applicationId, version) VALUES (?, 0) ";
            PreparedStatement insertStm = connection.prepareStatement(sql);
            insertStm.setString(1, getApplicationId());
            insertStm.executeUpdate();

            reloadDbVersionList(connection);
        });
    }

    /**
     * Stored version 0 and target 3 run create.sql, upgrade-1.sql, upgrade-2.sql and
     * upgrade-3.sql, then store 3; stored 2 and target 3 run only upgrade-3.sql. A script missing
     * from the classpath is skipped silently and the version is still raised.
     */
    protected void setupDataBaseMethod() throws Exception {
        initDbVersionTables();
        DbVersion dbVersion = mDbVersionList.getByApplicationId(getApplicationId());
        if (dbVersion == null) {
            throw new Exception("Error setup database: " + getApplicationId());
        }
        Integer oldVersion = dbVersion.attrVersion().get();
        if (oldVersion == null) {
            throw new Exception("Error setup database: " + getApplicationId());
        }
        Integer newVersion = getAppDbVersion();
        if (oldVersion >= newVersion) {
            // текущая версия скрипта БД соответствует версии БД модуля или новее: она остаётся
            return;
        }
        Log.debug("Update Database version: old version = " + oldVersion + ", new version = " + newVersion);
        if (oldVersion == 0) {
            // создать таблицы
            executeSqlFile("sql/setup/" + CREATE_QUERIES);
        }
        // произвести накачку скриптов обновления
        for (int v = oldVersion + 1; v <= newVersion; v++) {
            String query = "sql/setup/" + UPGRADE_QUERIES_PREFIX + v
                    + UPGRADE_QUERIES_SUFFIX;
            executeSqlFile(query);
        }
        // обновить версию БД для модуля
        execute(connection -> {
            String sql = " UPDATE " + DB_VERSION_NAME + " SET version=" + newVersion
                    + " WHERE applicationId=?";
            PreparedStatement stm = connection.prepareStatement(sql);
            stm.setString(1, getApplicationId());
            stm.executeUpdate();
            reloadDbVersionList(connection);
        });
    }

    /**
     * Any setup failure is logged and not rethrown.
     */
    public void setupDataBase() {
        try {
            setupDataBaseMethod();
        } catch (Exception e) {
            Log.error(e);
        }
    }
}

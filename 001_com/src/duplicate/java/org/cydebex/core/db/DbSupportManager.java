/*
 * Keeps an application's schema at the version passed to the constructor, and records the applied
 * version per applicationId in the dbversions table. setupDataBase first makes sure the version
 * table and a row for this application exist, adding the row at version 0 if needed. It then runs
 * create.sql when the stored version is 0, and each upgrade-N.sql from the stored version plus one
 * up to the target, all loaded from sql/setup on the classpath. Finally it writes the target
 * version back. Subclasses supply the SQL that creates the version table. versionList caches the
 * rows read by loadVersionList and is replaced on each load.
 */
package org.cydebex.core.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.cydebex.core.models.DbTable;
import org.cydebex.core.models.DbTableList;
import org.cydebex.core.models.DbVersion;
import org.cydebex.core.models.DbVersionList;

public abstract class DbSupportManager extends DbProvider {

    protected static final String DB_VERSION_NAME = "dbversions";

    private static final String createScriptName = "create.sql";
    private static final String upgradeScriptPrefix = "upgrade-";
    private static final String scriptSuffix = ".sql";

    private final String applicationId;
    private final int version;
    private DbVersionList versionList;

    protected DbSupportManager(DbConnector dbConnector, String applicationId, int version){
        super(dbConnector);
        this.applicationId = applicationId;
        this.version = version;
        this.versionList = new DbVersionList();
    }

    private String getApplicationId(){
        return applicationId;
    }

    private int getVersion(){
        return version;
    }

    public DbTableList getDbTableList(){
        DbTableList list = new DbTableList();
        fill(list, " SHOW TABLES");
        return list;
    }

    /**
     * Unlike the inherited getRowCount(String), a missing value is not turned into 0, so
     * Integer.parseInt(null) throws NumberFormatException.
     */
    public int getRowCount(DbTable table){
        String sql = " SELECT count(*) as cnt FROM " + table.attrName().get();

        CellList row = executeRow(sql);
        final String val = row.getValue("cnt");
        return Integer.parseInt(val);
    }

    /**
     * Load App version values
     */
    private void loadVersionList(Connection connection) throws SQLException{
        // A fresh list on each load drops rows cached earlier.
        versionList = new DbVersionList();

        String loadSQL = "SELECT * FROM " + DB_VERSION_NAME + " WHERE applicationId=?";

        PreparedStatement st = connection.prepareStatement(loadSQL);
        st.setString(1, getApplicationId());
        ResultSet rs = st.executeQuery();
        // Only the first matching row is read, so the list holds at most one entry for this
        // application.
        if(rs.next()){
            DbVersion application = new DbVersion();
            application.read(rs);
            versionList.add(application);
        }
    }

    /**
     * The statement runs through executeUpdate whenever ensureDbVersionRow finds no cached row. If
     * it throws, the callback stops, no row is loaded, and setup fails with its exception.
     */
    protected abstract String getSQLCreateDBVersion();

    /**
     * versionList starts empty from the constructor, so the first call always runs the creation
     * callback.
     */
    private void ensureDbVersionRow(){
        if(versionList.getByApplicationId(getApplicationId()) != null){
            return;
        }

        execute((connection) -> {
            String sql = getSQLCreateDBVersion();
            connection.createStatement().executeUpdate(sql);
            loadVersionList(connection);

            // if table did not contain data after creation process
            if(versionList.getByApplicationId(getApplicationId()) == null){
                // A new row starts at version 0, which later makes setup run create.sql before the
                // upgrade scripts.
                sql = "INSERT INTO " + DB_VERSION_NAME + " (applicationId, version) VALUES (?, 0) ";
                PreparedStatement st = connection.prepareStatement(sql);
                st.setString(1, getApplicationId());
                st.executeUpdate();
                loadVersionList(connection);
            }
        });
    }


    protected void setupDataBaseMethod() throws Exception{
        ensureDbVersionRow();

        // If open failed inside ensureDbVersionRow, the callback never ran, the list is still
        // empty, and this lookup yields null.
        DbVersion dbVersion = versionList.getByApplicationId(getApplicationId());
        if(dbVersion == null){
            throw new Exception("Error setup database: " + getApplicationId());
        }

        Integer oldVersion = dbVersion.attrVersion().get();
        if(oldVersion == null){
            throw new Exception("Error setup database: " + getApplicationId());
        }
        Integer newVersion = getVersion();

        // stored version is the same or newer
        if(oldVersion >= newVersion){
            return;
        }

        Log.debug("Update Database version: old version = " + oldVersion + ", new version = " + newVersion);

        // For example, with stored version 0 and target 3, this runs create.sql, then upgrade-1,
        // upgrade-2 and upgrade-3. With stored version 2 only upgrade-3 runs. If the stored
        // version is higher, setup returns early and the stored version is kept.
        if(oldVersion == 0){
            executeSqlFile("sql/setup/" + createScriptName);
        }
        for(int i = oldVersion + 1; i <= newVersion; i++){
            String file = "sql/setup/" + upgradeScriptPrefix + i + scriptSuffix;
            executeSqlFile(file);
        }
        // Runs even if some script statements failed, because executeSqlFile only logs statement
        // errors. The stored version therefore moves to the target either way.
        execute((connection) -> {
            // The version is concatenated into the SQL as an int, while applicationId is bound as
            // a parameter.
            String sql = " UPDATE " + DB_VERSION_NAME
                    + " SET version=" + newVersion
                    + " WHERE applicationId=?";
            PreparedStatement st = connection.prepareStatement(sql);
            st.setString(1, getApplicationId());
            st.executeUpdate();
            loadVersionList(connection);
        });
    }

    /**
     * Any exception from setup is logged and not rethrown. A caller that needs to see the failure
     * must call setupDataBaseMethod.
     */
    public void setupDataBase(){
        try{
            setupDataBaseMethod();
        }catch(Exception e){
            Log.error(e);
        }
    }
}

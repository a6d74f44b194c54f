/*
 * Reads and writes key/value settings in the settings table: getList loads all rows, and
 * saveSetting inserts a new setting or updates an existing one by id.
 */
package com.dradara.sensor.db;

import com.dradara.project.model.Setting;
import com.dradara.project.model.SettingList;
import com.dradara.desktop.db.SqliteConnector;

import java.sql.PreparedStatement;

import org.cydebex.core.db.DbProvider;

public class SettingsDbProvider extends DbProvider {

    public static final String TABLE_NAME = "settings";

    public SettingsDbProvider(SqliteConnector dbConnector) {
        super(dbConnector);
    }

    /**
     * Runs a select of every column and row and fills a new SettingList through the base class
     * fill.
     */
    public SettingList getList() {
        SettingList db = new SettingList();
        fill(db, " SELECT *  FROM " + TABLE_NAME);
        return db;
    }

    /**
     * One statement serves both cases: placeholders 1 and 2 always hold the key and value, and
     * only the update adds the id as placeholder 3.
     */
    public final void saveSetting(Setting item) {
        execute((connection) -> {
            String query;
            if (item.isNew()) {
                query = "INSERT INTO " + TABLE_NAME + "("
                        + Setting.keyColumn + "," + Setting.valueColumn
                        + ") VALUES (?,?) ";

            } else {

                query = " UPDATE " + TABLE_NAME + " SET "
                        + " " + Setting.keyColumn + "=?," + Setting.valueColumn + "=? WHERE "+Setting.idColumn+"=?";
            }

            PreparedStatement ps = connection.prepareStatement(query);
            statementSetValue(ps, 1, item.getKeyAttr().attrKey());
            statementSetValue(ps, 2, item.getKeyAttr().attrValue());
            // A new setting has no id yet, so the insert query has only two placeholders.
            if (!item.isNew()){
                ps.setLong(3, item.attrId().getLocalId());
            }
            ps.execute();
        });
    }
}

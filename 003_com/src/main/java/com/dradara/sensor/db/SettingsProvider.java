/*
 * Reads and writes key/value settings in the settings table, choosing INSERT or UPDATE for each
 * setting from its isNew flag.
 */
package com.dradara.sensor.db;

import com.dradara.desktop.db.SqliteConnector;
import com.dradara.desktop.model.Setting;
import com.dradara.desktop.model.SettingList;

import java.sql.PreparedStatement;

import org.cydebex.core.db.DbProvider;

public final class SettingsProvider extends DbProvider {

    public SettingsProvider(SqliteConnector sqlite) {
        super(sqlite);
    }

    public static final String TABLE_NAME = "settings";

    /**
     * Fills a SettingList with every row of the table, with no filter or ordering.
     */
    private SettingList loadSettings() {
        SettingList ds = new SettingList();
        fill(ds, " SELECT * "
                + " FROM " + TABLE_NAME);
        return ds;
    }

    public final void saveSetting(Setting setting) {
        execute((connection) -> {
            String sql;
            // New settings get an INSERT with two placeholders; stored ones get an UPDATE keyed by
            // their id.
            if (setting.isNew()) {
                sql = "INSERT INTO " + TABLE_NAME + "(" +
                        Setting.KEY_COLUMN + "," +
                        Setting.VALUE_COLUMN
                        + ") VALUES (?,?) ";
            } else {

                sql = " UPDATE " + TABLE_NAME + " SET  " +
                        Setting.KEY_COLUMN + "=?," +
                        Setting.VALUE_COLUMN + "=? " +
                        "WHERE " + Setting.ID_COLUMN + "=?";
            }

            PreparedStatement ps = connection.prepareStatement(sql);

            // Key and value take placeholders 1 and 2 in both statements, so one pair of binds
            // serves either branch.
            statementSetValue(ps, 1, setting.getAttr().attrKey());
            statementSetValue(ps, 2, setting.getAttr().attrValue());

            // The id is bound only for UPDATE, because the INSERT text has no third placeholder.
            if (!setting.isNew()) {
                ps.setLong(3, setting.attrId().getLocalId());
            }

            ps.execute();
        });

    }
}

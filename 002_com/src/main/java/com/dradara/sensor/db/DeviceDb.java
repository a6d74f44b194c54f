/*
 * Stores device records in the devices table: lookup by id, a list of all devices ordered by
 * title, save and delete by id. save picks insert or update from DeviceModel.isNew and stamps the
 * created and updated times on the model itself. After an insert it writes the generated id back
 * into the model, and the update branch binds that id in its WHERE clause. Every statement runs
 * inside DbProvider.execute with the connection it supplies.
 */
package com.dradara.sensor.db;

import com.dradara.desktop.db.SqliteConnector;
import com.dradara.desktop.model.DeviceModel;
import com.dradara.project.model.SensorList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import org.cydebex.core.db.DbProvider;

public class DeviceDb extends DbProvider {

    public static final String TABLE_NAME = "devices";

    public DeviceDb(SqliteConnector cacheApp) {
        super(cacheApp);
    }

    /**
     * The numeric id is concatenated into the SQL; when fill finds no matching row the method
     * returns null.
     */
    public final DeviceModel findById(long id) {
        String sql = " SELECT * "
                + " FROM " + TABLE_NAME
                + " WHERE " + DeviceModel.DEVICE_ID + "=" + id
                + " LIMIT 1";

        DeviceModel record = new DeviceModel();

        if (!fill(record, sql)) {
            return null;
        }

        return record;
    }

    /**
     * The SensorList is returned whether or not fill found rows, so callers get an object rather
     * than null.
     */
    public SensorList getList() {
        SensorList model = new SensorList();
        final String sql = " SELECT * "
                + " FROM " + TABLE_NAME
                + " ORDER BY title";

        fill(model, sql);
        return model;
    }

    private SensorList listBySourceType(final String sourceType) {
        SensorList ret = new SensorList();
        execute(cn -> {
            PreparedStatement pst = cn.prepareStatement("" +
                    " SELECT * "
                    + " FROM " + TABLE_NAME
                    + " WHERE sourceType=?"
                    + " ORDER BY title");
            pst.setString(1, sourceType);
            ResultSet rs = pst.executeQuery();
            ret.read(rs);
        });
        return ret;
    }

    public final void save(final DeviceModel device) {
        execute(cn -> {
            DeviceModel attr = device;
            // created is stamped only when it is still null, so it keeps the time of the first
            // save. updated is set to now on every call. Both changes land in the caller's model
            // before any SQL runs.
            if (attr.attrTimed().attrCreated().isNull()) {
                attr.attrTimed().attrCreated().set(Calendar.getInstance());
            }
            attr.attrTimed().attrUpdated().set(Calendar.getInstance());

            PreparedStatement pst;
            if (device.isNew()) {
                // Seven placeholders in column order; created and updated go in positions 6 and 7.
                pst = cn.prepareStatement(""
                        + "INSERT INTO " + TABLE_NAME + "(title,sourceType,tzid,offset,matchHints," + DeviceModel.CREATED_KEY + "," + DeviceModel.UPDATED_KEY + ") VALUES (?,?,?,?,?,?,?) ");
                pst.setString(1, device.getTitleAttr().get());
                pst.setString(2, device.getSourceTypeAttr().get());
                statementSetValue(pst, 3, device.getTzidAttr());
                statementSetValue(pst, 4, device.getOffsetAttr());
                statementSetValue(pst, 5, device.getMatchHintsAttr());

                statementSetValue(pst, 6, attr.attrTimed().attrCreated().get());
                statementSetValue(pst, 7, attr.attrTimed().attrUpdated().get());
                pst.execute();

                // The id from getLastId is stored as the model's local id, which the update branch
                // later binds as its key.
                Long id = getLastId(TABLE_NAME, DeviceModel.DEVICE_ID);
                device.attrId().attrLocalId().set(id);
                return;
            }

            // Sets the same columns as the insert except created, so the creation time written on
            // insert is never overwritten.
            pst = cn.prepareStatement(""
                    + " UPDATE " + TABLE_NAME + " SET "
                    + " title=?,"
                    + "sourceType=?,"
                    + "tzid=?,"
                    + "offset=?,"
                    + "matchHints=?,"
                    + DeviceModel.UPDATED_KEY + "=?"
                    + " WHERE " + DeviceModel.DEVICE_ID + "=?");
            pst.setString(1, device.getTitleAttr().get());
            pst.setString(2, device.getSourceTypeAttr().get());
            statementSetValue(pst, 3, device.getTzidAttr());
            statementSetValue(pst, 4, device.getOffsetAttr());
            statementSetValue(pst, 5, device.getMatchHintsAttr());

            statementSetValue(pst, 6, attr.attrTimed().attrUpdated().get());
            // The WHERE key comes from attrId().getLocalId(), the value set after the insert.
            pst.setLong(7, device.attrId().getLocalId());
            pst.execute();

        });
    }

    /**
     * A bound parameter; an id with no matching row deletes nothing and raises no error.
     */
    public final void deleteById(final long id) {
        execute(cn -> {
            PreparedStatement pst = cn.prepareStatement(""
                    + "DELETE FROM " + TABLE_NAME + " WHERE " + DeviceModel.DEVICE_ID + "=?");
            pst.setLong(1, id);
            pst.execute();
        });
    }
}

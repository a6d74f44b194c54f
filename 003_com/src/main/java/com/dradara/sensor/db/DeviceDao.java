/*
 * Reads and writes device rows in the devices table, each mapped to a DeviceModel. Lookups fill
 * either one model or a DeviceModelList. Save stamps created and updated times and then picks an
 * INSERT or an UPDATE by whether the model is new. After an insert it copies the new row's id back
 * into the model, so the next save of that model takes the UPDATE path.
 */
package com.dradara.sensor.db;

import com.dradara.desktop.db.SqliteConnector;
import com.dradara.desktop.model.DeviceModel;
import com.dradara.desktop.model.DeviceModelList;

import java.sql.PreparedStatement;
import java.util.Calendar;

import org.cydebex.core.db.DbProvider;

/**
 * Database Objects Layer for device metadata in the devices table.
 * Handles CRUD operations for DeviceModel records.
 */
public final class DeviceDao extends DbProvider {

    public static final String TABLE_NAME = "devices";

    public DeviceDao(SqliteConnector db) {
        super(db);
    }

    /**
     * Load a single device by database ID.
     */
    public final DeviceModel findById(long deviceId) {
        // The id is a long, so concatenating it puts a plain number into the SQL; LIMIT 1 keeps
        // the result to at most one row.
        String sql = " SELECT * " +
                " FROM " + TABLE_NAME +
                " WHERE " + DeviceModel.DEVICE_ID + "=" + deviceId + " LIMIT 1";
        DeviceModel result = new DeviceModel();
        // A false result from fill reaches the caller as null instead of a partly filled model.
        if (!fill(result, sql)) {
            return null;
        }
        return result;
    }

    /**
     * Load all saved devices, ordered by title.
     */
    private DeviceModelList findAll() {
        DeviceModelList result = new DeviceModelList();
        this.fill(result, " SELECT * " +
                " FROM " + TABLE_NAME +
                " ORDER BY title");
        return result;
    }

    /**
     * Load saved devices filtered by source type.
     */
    private DeviceModelList findBySourceType(String sourceType) {
        DeviceModelList result = new DeviceModelList();
        execute(cnt ->{
            // The source type is bound as a parameter rather than concatenated, so the string is
            // matched exactly as given, quotes included.
            PreparedStatement st = cnt.prepareStatement(
                    " SELECT * " +
                            " FROM " + TABLE_NAME +
                            " WHERE sourceType=?" +
                            " ORDER BY title");
            st.setString(1, sourceType);
            result.read(st.executeQuery());
        });

        return result;
    }

    /**
     * Insert a new device record or update an existing one.
     */
    public final void save(DeviceModel device) {
        execute(cnt -> {
            // Created is set only on the first save that finds it null, while updated is refreshed
            // on every save. Both are set before the branch, so the INSERT and the UPDATE bind the
            // same stamped values.
            if (device.attrTimed().attrCreated().isNull()) {
                device.attrTimed().attrCreated().set(Calendar.getInstance());
            }
            device.attrTimed().attrUpdated().set(Calendar.getInstance());

            if (device.isNew()) {
                PreparedStatement st = cnt.prepareStatement(
                        "INSERT INTO " + TABLE_NAME + "(" +
                                "title,sourceType,tzid,offset,matchHints," +
                                DeviceModel.CREATED_KEY + "," +
                                DeviceModel.UPDATED_KEY + ") " +
                                "VALUES (?,?,?,?,?,?,?) "
                );

                st.setString(1, device.getTitleAttr().get());
                st.setString(2, device.getSourceTypeAttr().get());
                statementSetValue(st, 3, device.getTzidAttr());
                statementSetValue(st, 4, device.getOffsetAttr());
                statementSetValue(st, 5, device.getMatchHintsAttr());
                statementSetValue(st, 6, device.attrTimed().attrCreated().get());
                statementSetValue(st, 7, device.attrTimed().attrUpdated().get());
                st.execute();

                // The id read through getLastId on the devices id column becomes the model's local
                // id, which the UPDATE branch binds in its WHERE clause on later saves.
                Long lastId = getLastId(TABLE_NAME, DeviceModel.DEVICE_ID);
                device.attrId().attrLocalId().set(lastId);
                return;
            }

            // The UPDATE rewrites every column except the created time, which keeps the value from
            // the first insert, and matches the row by the model's local id.
            PreparedStatement st = cnt.prepareStatement(
                    " UPDATE " + TABLE_NAME + " SET " +
                    " title=?,sourceType=?,tzid=?,offset=?,matchHints=?," +
                    DeviceModel.UPDATED_KEY + "=? " +
                    "WHERE " + DeviceModel.DEVICE_ID + "=?");

            st.setString(1, device.getTitleAttr().get());
            st.setString(2, device.getSourceTypeAttr().get());
            statementSetValue(st, 3, device.getTzidAttr());
            statementSetValue(st, 4, device.getOffsetAttr());
            statementSetValue(st, 5, device.getMatchHintsAttr());
            statementSetValue(st, 6, device.attrTimed().attrUpdated().get());
            st.setLong(7, device.attrId().getLocalId());
            st.execute();
        });
    }

    /**
     * Delete a device record by ID.
     */
    public final void deleteById(long deviceId) {
        // An id with no matching row deletes nothing and raises no error.
        execute(cnt -> {
            PreparedStatement st = cnt.prepareStatement(
                    "DELETE FROM " + TABLE_NAME + " WHERE " + DeviceModel.DEVICE_ID + "=?");
            st.setLong(1, deviceId);
            st.execute();
        });
    }
}

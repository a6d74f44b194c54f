/*
 * Stores power readings of watt sensors in sensors_watt_data, one row per atom, with voltage,
 * amperage, timing and zoom. Rows are written in a batch and read back either one at a time by
 * data id or as a page filtered by sensor and zoom. Each read fills a WattSensorModel and takes
 * its atom through getSensor.
 */
package com.dradara.sensor.db;

import com.dradara.desktop.model.WattSensorModel;
import com.dradara.sdk.data.WattSensorAtom;
import com.dradara.sensor.list.WattAtomList;
import com.dradara.sensor.WattSensor;

import java.sql.ResultSet;

import org.cydebex.core.db.DbConnector;

public class WattSensorDataDb extends SensorAtomDb {

    public static final String TABLE_NAME = "sensors_watt_data";

    public WattSensorDataDb(DbConnector db) {
        super(db, TABLE_NAME);
    }

    /**
     * Seven placeholders: sensor id, measureIndex, timeRaw, duration, zoom, voltage, amperage;
     * insertAtoms binds them in this order.
     */
    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + "( " + WattSensorModel.sensorIdKey + ",measureIndex,timeRaw,duration,zoom,"
            + "voltage,amperage"
            + ") VALUES (?,?,?,?,?,?,?)";

    /**
     * Данные сенсора ватт.
     *
     * @param atomId
     *         - идентификатор записи данных.
     * @return данные.
     */
    public final WattSensorAtom getAtomById(long atomId) {
        // The data id is unique across sensors, so the row found is the one its sensor listed.
        String sql = " SELECT * FROM " + TABLE_NAME + " WHERE " + WattSensorModel.dataIdKey + "=" + atomId + " LIMIT 1";

        // fill reports whether a row was found, and null is returned when the id matches nothing.
        WattSensorModel row = new WattSensorModel();
        return this.fill(row, sql) ? row.getSensor() : null;
    }

    /**
     * Returns one page of a sensor's atoms at a given zoom, ordered by timeRaw; LIMIT start, num
     * skips start rows and then takes num. For example, start 40 and num 20 gives the 41st to 60th
     * rows in time order. Fewer than num are returned near the end, and none past it.
     */
    public final WattAtomList getAtoms(WattSensor data, int zoom, int start, int num) {
        WattAtomList collection = new WattAtomList();

        String sql = " SELECT * FROM " + TABLE_NAME
                + " WHERE " + WattSensorModel.sensorIdKey + "=" + data.getId() + " AND zoom=" + zoom
                + " ORDER BY timeRaw LIMIT " + start + ", " + num;

        // Each result row is read into a fresh model so atoms do not share state; with no matching
        // rows the list stays empty.
        this.execute(db -> {
            ResultSet rs = db.createStatement().executeQuery(sql);
            while (rs.next()) {
                WattSensorModel row = new WattSensorModel();
                row.read(rs);
                collection.add(row.getSensor());
            }

        });
        return collection;
    }

    /**
     * The zoom level comes from the caller and is written into every atom of the batch.
     */
    public final void insertAtoms(WattSensor data, int zoom, WattSensorAtom[] atoms) {
        long sensorId = data.getId();
        this.batchInsert(INSERT_SQL, atoms, (statement, wattSensorAtom) -> {

            statement.setLong(1, sensorId);
            // The index is bound with setInt.
            statement.setInt(2, wattSensorAtom.index);
            statement.setLong(3, wattSensorAtom.timeRaw);
            statementSetValue(statement, 4, wattSensorAtom.duration);
            statementSetValue(statement, 5, zoom);
            statementSetValue(statement, 6, wattSensorAtom.voltage);
            statementSetValue(statement, 7, wattSensorAtom.amperage);

        });
    }
}

/*
 * Stores and reads voltage and amperage measurements for one watt sensor in the sensors_watt_data
 * table, using helpers it inherits. Unlike the other data tables, saving here takes the zoom level
 * as an argument. Reads page rows by sensor id and zoom, ordered by timeRaw, and convert each
 * through a fresh WattSensorModel.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.WattSensor;

import com.dradara.desktop.model.WattSensorModel;
import com.dradara.sensor.list.WattAtomList;
import com.dradara.sdk.data.WattSensorAtom;

import java.sql.ResultSet;

import org.cydebex.core.db.DbConnector;

public final class WattDataTable extends SensorDataDao {

    public static final String TABLE_NAME = "sensors_watt_data";

    public WattDataTable(DbConnector dbconnector) {
        super(dbconnector, TABLE_NAME);
    }

    private WattSensorAtom findAtomById(long atomId) {
        String sql = ""
                + " SELECT *"
                + " FROM " + TABLE_NAME
                + " WHERE " + WattSensorModel.dataIdKey + "=" + atomId
                + " LIMIT 1";
        final WattSensorModel model = new WattSensorModel();
        // Returns null when fill reads no row with that data id.
        if (!fill(model, sql)) {
            return null;
        }
        return model.getSensor();
    }

    private WattAtomList loadAtoms(WattSensor sensor, int zoom, int offset, int limit) {
        final WattAtomList atoms = new WattAtomList();
        // With sensor id 12 and zoom 3 this is the sensor id column name followed by "=12 AND
        // zoom=3".
        final String whereCondition =
                WattSensorModel.sensorIdKey
                        + "=" + ((ProjectItem) sensor).getId()
                        + " AND zoom=" + zoom;
        // LIMIT offset, limit skips offset rows; offset 0 and limit 500 return the 500 earliest.
        final String sql = ""
                + " SELECT *"
                + " FROM " + TABLE_NAME
                + " WHERE " + whereCondition
                + " ORDER BY timeRaw"
                + " LIMIT " + offset + ", " + limit;
        execute(connection -> {
            ResultSet rs = connection.createStatement().executeQuery(sql);
            while (rs.next()) {
                final WattSensorModel model = new WattSensorModel();
                model.read(rs);
                atoms.add(model.getSensor());
            }
        });
        return atoms;
    }

    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + "( "
            + WattSensorModel.sensorIdKey
            + ",measureIndex"
            + ",timeRaw"
            + ",duration"
            + ",zoom"
            + ",voltage"
            + ",amperage"
            + ") VALUES (?,?,?,?,?,?,?)";

    /**
     * Every atom in the batch is stored with the zoom passed in, so loadAtoms finds them with that
     * same zoom.
     */
    private void saveAtoms(WattSensor sensor, int zoom, WattSensorAtom[] atoms) {
        long sid = ((ProjectItem) sensor).getId();
        insertBatch(INSERT_SQL, atoms, (item, atom) -> {
            item.setLong(1, sid);
            // The measure index is bound with setInt here, where the other data tables use
            // setLong.
            item.setInt(2, atom.index);
            item.setLong(3, atom.timeRaw);
            statementSetValue(item, 4, atom.duration);
            statementSetValue(item, 5, zoom);
            statementSetValue(item, 6, atom.voltage);
            statementSetValue(item, 7, atom.amperage);
        });
    }
}

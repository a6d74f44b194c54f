/*
 * Stores and reads temperature measurements for one temperature sensor in the
 * sensors_temperature_data table, using helpers it inherits. saveAtoms binds each atom into a
 * seven-column batch insert keyed by the sensor id. The private readers build SQL text and convert
 * each row through a fresh TemperatureSensorModel and its getSensor().
 */
package com.dradara.sensor.db;

import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.TemperatureSensor;

import com.dradara.desktop.model.TemperatureSensorModel;
import com.dradara.sensor.list.TemperatureAtomList;
import com.dradara.sdk.data.TemperatureSensorAtom;

import java.sql.ResultSet;

import org.cydebex.core.db.DbConnector;

public final class TemperatureDataTable extends SensorDataDao {

    public static final String TABLE_NAME = "sensors_temperature_data";

    public TemperatureDataTable(DbConnector dbconnector) {
        super(dbconnector, TABLE_NAME);
    }

    /**
     * Seven placeholders bound by position in saveAtoms; the column list and the setter indexes
     * must stay in step.
     */
    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + "( "
            + TemperatureSensorModel.sensorIdKey
            + ",measureIndex"
            + ",timeRaw"
            + ",duration"
            + ",zoom"
            + ",temperature"
            + ",temperatureDelta"
            + ") VALUES (?,?,?,?,?,?,?)";

    public final void saveAtoms(TemperatureSensor sensor, TemperatureSensorAtom[] atoms) {
        long sid = ((ProjectItem) sensor).getId();
        insertBatch(INSERT_SQL, atoms, (item, atom) -> {
            item.setLong(1, sid);
            item.setLong(2, atom.index);
            item.setLong(3, atom.timeRaw);
            statementSetValue(item, 4, atom.duration);
            // Every row is stored with zoom 19, so loadAtoms returns these rows only for zoom 19.
            statementSetValue(item, 5, 19);
            statementSetValue(item, 6, atom.temperature);
            statementSetValue(item, 7, atom.temperatureDelta);
        });
    }

    /**
     * Pages through rows ordered by timeRaw; offset 0 and limit 100 return the 100 earliest, and
     * an empty result leaves the new list empty.
     */
    private TemperatureAtomList loadAtoms(TemperatureSensor sensor, int zoom, int offset, int limit) {
        final TemperatureAtomList atoms = new TemperatureAtomList();
        final String whereCondition = zoomCondition(sensor, zoom);
        final String sql = ""
                + " SELECT *"
                + " FROM " + TABLE_NAME
                + " WHERE " + whereCondition
                + " ORDER BY timeRaw"
                + " LIMIT " + offset + ", " + limit;
        execute(connection -> {
            ResultSet rs = connection.createStatement().executeQuery(sql);
            while (rs.next()) {
                final TemperatureSensorModel model = new TemperatureSensorModel();
                model.read(rs);
                atoms.add(model.getSensor());
            }
        });
        return atoms;
    }

    private TemperatureSensorAtom findAtomById(long atomId) {
        String sql = ""
                + " SELECT *"
                + " FROM " + TABLE_NAME
                + " WHERE " + TemperatureSensorModel.dataIdKey + "=" + atomId
                + " LIMIT 1";
        final TemperatureSensorModel model = new TemperatureSensorModel();
        // A false result from fill means no row was read, and the caller gets null.
        if (!fill(model, sql)) {
            return null;
        }
        return model.getSensor();
    }
}

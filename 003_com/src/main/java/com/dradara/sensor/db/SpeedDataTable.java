/*
 * Stores and reads speed measurements for one speed sensor in the sensors_speed_data table, using
 * helpers it inherits (insertBatch, execute, fill). saveAtoms writes a whole array of atoms as one
 * batch keyed by the sensor's id. The readers build their SQL as plain text and turn each result
 * row into an atom through a fresh SpeedSensorModel and its getSensor().
 */
package com.dradara.sensor.db;

import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.SpeedSensor;

import com.dradara.desktop.model.SpeedSensorModel;
import com.dradara.sensor.list.SpeedAtomList;
import com.dradara.sdk.data.SpeedSensorAtom;

import java.sql.ResultSet;

import org.cydebex.core.db.DbConnector;

public final class SpeedDataTable extends SensorDataDao {

    public static final String TABLE_NAME = "sensors_speed_data";

    public SpeedDataTable(DbConnector dbconnector) {
        super(dbconnector, TABLE_NAME);
    }

    public final void saveAtoms(SpeedSensor sensor, SpeedSensorAtom[] atoms) {
        long sid = ((ProjectItem) sensor).getId();
        // The binder fills parameters in the column order of INSERT_SQL, so adding or moving a
        // column means changing both together; the sensor id is read once, outside the lambda, and
        // bound into every row.
        insertBatch(INSERT_SQL, atoms, (item, atom) -> {
            item.setLong(1, sid);
            item.setLong(2, atom.index);
            item.setLong(3, atom.timeRaw);
            statementSetValue(item, 4, atom.duration);
            // The zoom column gets 19 for every row written here, so loadAtoms finds these rows
            // only when it is asked for zoom 19.
            statementSetValue(item, 5, 19);
            statementSetValue(item, 6, atom.speed);
            statementSetValue(item, 7, atom.speedDelta);
        });
    }

    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + "( "
            + SpeedSensorModel.sensorIdKey
            + ",measureIndex"
            + ",timeRaw"
            + ",duration"
            + ",zoom"
            + ",speed"
            + ",speedDelta"
            + ") VALUES (?,?,?,?,?,?,?)";

    /**
     * For a sensor with id 7 and zoom 19 this yields the sensor id column name followed by "=7 AND
     * zoom=19".
     */
    private static String zoomCondition(SpeedSensor sensor, int zoom) {
        return SpeedSensorModel.sensorIdKey + "=" + ((ProjectItem) sensor).getId()
                + " AND zoom=" + zoom;
    }

    private void queryAtoms(SpeedAtomList atoms, String query) {
        execute(connection -> {
            ResultSet rs = connection.createStatement().executeQuery(query);
            while (rs.next()) {
                final SpeedSensorModel model = new SpeedSensorModel();
                model.read(rs);
                atoms.add(model.getSensor());
            }
        });
    }

    /**
     * Returns one page of atoms ordered by timeRaw; LIMIT offset, limit skips offset rows, so
     * offset 100 and limit 50 give rows 101 to 150, and no match gives an empty list.
     */
    private SpeedAtomList loadAtoms(SpeedSensor sensor, int zoom, int offset, int limit) {
        final SpeedAtomList atoms = new SpeedAtomList();
        final String whereCondition = zoomCondition(sensor, zoom);
        final String sql = ""
                + " SELECT * "
                + " FROM " + TABLE_NAME
                + " WHERE " + whereCondition
                + " ORDER BY timeRaw"
                + " LIMIT " + offset + ", " + limit;

        execute(connection -> {
            ResultSet rs = connection.createStatement().executeQuery(sql);
            while (rs.next()) {
                final SpeedSensorModel model = new SpeedSensorModel();
                model.read(rs);
                atoms.add(model.getSensor());
            }
        });
        return atoms;
    }

    private SpeedSensorAtom findAtomById(long atomId) {
        String sql = ""
                + " SELECT *"
                + " FROM " + TABLE_NAME
                + " WHERE " + SpeedSensorModel.dataIdKey + "=" + atomId
                + " LIMIT 1";
        final SpeedSensorModel model = new SpeedSensorModel();
        if (!fill(model, sql)) {
            return null;
        }
        return model.getSensor();
    }

    /**
     * Finds the atom whose span covers the time, timeRaw <= time < timeRaw+duration: an atom at
     * 1000 with duration 40 matches 1000 to 1039 but not 1040. Without ORDER BY, which of several
     * overlapping atoms comes back is not fixed.
     */
    private SpeedSensorAtom findAtomAt(SpeedSensor sensor, long time) {
        String sql = ""
                + " SELECT * "
                + " FROM " + getTableName()
                + " WHERE  " + SpeedSensorModel.sensorIdKey + " = " + ((ProjectItem) sensor).getId()
                + " AND timeRaw<=" + time
                + " AND " + time + "<(timeRaw+duration)"
                + " LIMIT 1";
        SpeedSensorModel model = new SpeedSensorModel();
        if (!fill(model, sql)) {
            return null;
        }
        return model.getSensor();
    }
}

/*
 * Stores and reads tilt measurements, X and Y tilt with their deltas, for one tilt sensor in the
 * sensors_tilt_data table, using helpers it inherits. saveAtoms binds each atom into a nine-column
 * batch insert keyed by the sensor id. The private readers build SQL text and convert each row
 * through a fresh TiltSensorModel and its getSensor().
 */
package com.dradara.sensor.db;

import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.TiltSensor;

import com.dradara.desktop.model.TiltSensorModel;
import com.dradara.sensor.list.TiltAtomList;
import com.dradara.sdk.data.TiltSensorAtom;

import java.sql.ResultSet;

import org.cydebex.core.db.DbConnector;

public final class TiltDataTable extends SensorDataDao {

    public static final String TABLE_NAME = "sensors_tilt_data";

    public TiltDataTable(DbConnector dbconnector) {
        super(dbconnector, TABLE_NAME);
    }

    /**
     * Nine placeholders bound by position: tiltX and tiltY come before both deltas, and saveAtoms
     * sets indexes 6 to 9 in that order.
     */
    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + "( "
            + TiltSensorModel.sensorIdKey
            + ",measureIndex"
            + ",timeRaw"
            + ",duration"
            + ",zoom"
            + ",tiltX"
            + ",tiltY"
            + ",tiltXDelta"
            + ",tiltYDelta"
            + ") VALUES (?,?,?,?,?,?,?,?,?)";

    public final void saveAtoms(TiltSensor sensor, TiltSensorAtom[] atoms) {
        long sid = ((ProjectItem) sensor).getId();
        insertBatch(INSERT_SQL, atoms, (item, atom) -> {
            item.setLong(1, sid);
            item.setLong(2, atom.index);
            item.setLong(3, atom.timeRaw);
            statementSetValue(item, 4, atom.duration);
            // Zoom is fixed at 19 for every stored row, so loadAtoms finds them only with zoom 19.
            statementSetValue(item, 5, 19);
            statementSetValue(item, 6, atom.tiltX);
            statementSetValue(item, 7, atom.tiltY);
            statementSetValue(item, 8, atom.tiltXDelta);
            statementSetValue(item, 9, atom.tiltYDelta);
        });
    }

    /**
     * Returns rows in timeRaw order; offset 20 and limit 10 skip twenty rows and return at most
     * ten.
     */
    private TiltAtomList loadAtoms(TiltSensor sensor, int zoom, int offset, int limit) {
        final TiltAtomList atoms = new TiltAtomList();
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
                final TiltSensorModel model = new TiltSensorModel();
                model.read(rs);
                atoms.add(model.getSensor());
            }
        });
        return atoms;
    }

    private TiltSensorAtom findAtomById(long atomId) {
        String sql = ""
                + " SELECT *"
                + " FROM " + TABLE_NAME
                + " WHERE " + TiltSensorModel.dataIdKey + "=" + atomId
                + " LIMIT 1";
        final TiltSensorModel model = new TiltSensorModel();
        // Null stands for no row read by fill.
        if (!fill(model, sql)) {
            return null;
        }
        return model.getSensor();
    }
}

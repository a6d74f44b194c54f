/*
 * Writes and reads the per-sample rows of distance measurements in sensors_distance_data, on top
 * of SensorAtomDb. insertAtoms passes the array to batchInsert with a binder that maps each
 * DistanceSensorAtom onto one row, tagged with the measurement id and zoom 19. Reads follow one
 * path: a SQL string is built, then DistanceSensorModel reads each result row and returns the atom
 * it holds. loadAtoms pages through one zoom in time order, and findAtom fetches a single row by
 * its data id.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.DistanceSensor;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.list.DistanceAtomList;
import com.dradara.desktop.model.DistanceSensorModel;
import com.dradara.sdk.data.DistanceSensorAtom;

import java.sql.ResultSet;

import org.cydebex.core.db.DbConnector;

public class DistanceSensorDataDb extends SensorAtomDb {

    public static final String TABLE_NAME = "sensors_distance_data";

    public DistanceSensorDataDb(DbConnector dbConnectorLib) {
        super(dbConnectorLib, DistanceSensorDataDb.TABLE_NAME);
    }

    /**
     * Nine columns and nine placeholders; the binder below sets them by position in this order, so
     * all three must change together.
     */
    private static final String insertSql = "INSERT INTO " + DistanceSensorDataDb.TABLE_NAME + "( " +
            DistanceSensorModel.sensorIdKey + ",measureIndex,timeRaw,duration,zoom,distance,distanceDelta,speed,speedDelta" +
            ") VALUES (?,?,?,?,?,?,?,?,?)";

    public final void insertAtoms(DistanceSensor measure, DistanceSensorAtom[] atoms) {
        // Read once and bound as column 1 of every row; measure must also be a ProjectItem or the
        // cast throws.
        final long measureId = ((ProjectItem) measure).getId();

        batchInsert(insertSql, atoms, (st, atom) -> {
            st.setLong(1, measureId);
            st.setLong(2, atom.index);
            st.setLong(3, atom.timeRaw);
            statementSetValue(st, 4, atom.duration);
            // new atoms are always stored at zoom 19
            statementSetValue(st, 5, 19);
            statementSetValue(st, 6, atom.distance);
            statementSetValue(st, 7, atom.distanceDelta);
            statementSetValue(st, 8, atom.speed);
            statementSetValue(st, 9, atom.speedDelta);
        });
    }

    private static String zoomFilter(DistanceSensor measure, int zoom) {
        // Builds the WHERE fragment shared by reads of one zoom: for measure id 7 and zoom 19 it
        // gives sensorIdKey=7 AND zoom=19.
        return DistanceSensorModel.sensorIdKey + "=" + ((ProjectItem) measure).getId() + " AND zoom=" + zoom;
    }

    private void fillAtoms(final DistanceAtomList list, String sql) {
        // Rows are appended in the order the query returns them, each read through its own model
        // instance.
        execute(cn -> {
            ResultSet rs = cn.createStatement().executeQuery(sql);
            while (rs.next()) {
                DistanceSensorModel r = new DistanceSensorModel();
                r.read(rs);
                list.add(r.getSensor());
            }
        });
    }

    public final DistanceAtomList loadAtoms(DistanceSensor measure, int zoom, int offset, int limit) {
        final DistanceAtomList list = new DistanceAtomList();
        String filter = zoomFilter(measure, zoom);
        // With offset 0 and limit 200 this returns the first 200 atoms of that zoom, ordered by
        // timeRaw.
        final String sql = " SELECT * "
                + " FROM " + DistanceSensorDataDb.TABLE_NAME
                + " WHERE " + filter
                + " ORDER BY timeRaw"
                + " LIMIT " + offset + ", " + limit;

        fillAtoms(list, sql);
        return list;
    }

    public final DistanceSensorAtom findAtom(final long atomId) {
        final String sql = " SELECT * FROM " + DistanceSensorDataDb.TABLE_NAME + " WHERE " + DistanceSensorModel.dataIdKey + "=" + atomId + " LIMIT 1";
        DistanceSensorModel record = new DistanceSensorModel();
        // When fill finds no row with this id, the method returns null instead of an empty atom.
        if (!fill(record, sql)) {
            return null;
        }
        return record.getSensor();
    }

    private DistanceSensorAtom findAtomAt(DistanceSensor measure, long atomTimeRaw) {

        final String sql = " SELECT * "
                + " FROM " + getTableName()
                + " WHERE "
                + " " + DistanceSensorModel.sensorIdKey + " = " + ((ProjectItem) measure).getId()
                + " AND timeRaw<=" + atomTimeRaw + " AND " + atomTimeRaw + "<(timeRaw+duration)"
                + " LIMIT 1";

        DistanceSensorModel record = new DistanceSensorModel();
        if (!fill(record, sql)) {
            return null;
        }
        return record.getSensor();
    }

}

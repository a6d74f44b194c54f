/*
 * Writes and reads the per-sample rows of wheel measurements in sensors_wheel_data, building on
 * SensorAtomDb for the transactional batch insert, deletes and time lookups. insertAtoms passes
 * the whole array to batchInsert with a binder that maps each WheelSensorAtom onto one row.
 * findAtom and loadAtoms read rows back: WheelSensorModel reads a result row and returns the atom
 * it holds.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.WheelSensor;
import com.dradara.sensor.list.WheelAtomList;
import com.dradara.desktop.model.WheelSensorModel;
import com.dradara.sdk.data.WheelSensorAtom;

import java.sql.ResultSet;

import org.cydebex.core.db.DbConnector;

public class WheelSensorDataDb extends SensorAtomDb {

    public static final String TABLE_NAME = "sensors_wheel_data";

    public WheelSensorDataDb(DbConnector dbConnectorLib) {
        super(dbConnectorLib, WheelSensorDataDb.TABLE_NAME);
    }

    /**
     * Placeholder count and order must match this column list, because the binder in insertAtoms
     * sets positions 1 to 9 in this order.
     */
    private static final String insertSql = "INSERT INTO " + WheelSensorDataDb.TABLE_NAME + "( " +
            WheelSensorModel.sensorIdKey + ",measureIndex,timeRaw,duration,zoom,counter,counterDelta,rpm,rpmDelta" +
            ") VALUES (?,?,?,?,?,?,?,?,?)";

    public final void insertAtoms(WheelSensor measure, WheelSensorAtom[] atoms) {
        // Read once and bound as column 1 of every row so each atom points at its measurement;
        // measure must also be a ProjectItem or the cast throws.
        final long measureId = ((ProjectItem) measure).getId();

        batchInsert(insertSql, atoms, (st, atom) -> {
            st.setLong(1, measureId);
            st.setLong(2, atom.index);
            st.setLong(3, atom.timeRaw);
            statementSetValue(st, 4, atom.duration);
            // new atoms are always stored at zoom 19
            statementSetValue(st, 5, 19);
            statementSetValue(st, 6, atom.counter);
            statementSetValue(st, 7, atom.counterDelta);
            statementSetValue(st, 8, atom.rpm);
            statementSetValue(st, 9, atom.rpmDelta);
        });
    }

    public final WheelSensorAtom findAtom(final long atomId) {
        final String sql = " SELECT * FROM " + WheelSensorDataDb.TABLE_NAME + " WHERE " + WheelSensorModel.dataIdKey + "=" + atomId + " LIMIT 1";
        WheelSensorModel record = new WheelSensorModel();
        // When no row has this id, fill returns false and the method returns null rather than an
        // empty atom.
        if (!fill(record, sql)) {
            return null;
        }
        return record.getSensor();
    }

    public final WheelAtomList loadAtoms(WheelSensor measure, int zoom, int offset, int limit) {
        final WheelAtomList list = new WheelAtomList();
        // Ordered by timeRaw for stable paging: offset 100 with limit 50 returns the 101st to
        // 150th atoms of that zoom.
        final String sql = " SELECT * FROM " + WheelSensorDataDb.TABLE_NAME + " WHERE "
                + WheelSensorModel.sensorIdKey + "=" + ((ProjectItem) measure).getId()
                + " AND zoom=" + zoom
                + " ORDER BY timeRaw"
                + " LIMIT " + offset + ", " + limit;
        execute(cn -> {
            ResultSet rs = cn.createStatement().executeQuery(sql);
            while (rs.next()) {
                // A fresh model per row, so each added atom comes from its own record.
                WheelSensorModel r = new WheelSensorModel();
                r.read(rs);
                list.add(r.getSensor());
            }
        });
        return list;
    }

}

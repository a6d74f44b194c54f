/*
 * Writes and reads the per-sample rows of cadence measurements in sensors_cadenc_data, building on
 * SensorAtomDb for the transactional batch insert, deletes and time lookups. insertAtoms passes
 * the whole array to batchInsert with a binder that maps each CadencSensorAtom onto one row.
 * findAtom and loadAtoms go the other way: CadenceSensorModel reads a result row and returns the
 * atom it holds.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.CadencSensor;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.list.CadenceAtomList;
import com.dradara.desktop.model.CadenceSensorModel;
import com.dradara.sdk.data.CadencSensorAtom;

import java.sql.ResultSet;

import org.cydebex.core.db.DbConnector;

public class CadencSensorDataDb extends SensorAtomDb {

    public static final String TABLE_NAME = "sensors_cadenc_data";

    public CadencSensorDataDb(DbConnector dbConnectorLib) {
        super(dbConnectorLib, CadencSensorDataDb.TABLE_NAME);
    }

    /**
     * Placeholder count and order must match this column list, because the binder in insertAtoms
     * sets positions 1 to 9 in exactly this order.
     */
    private static final String insertSql = "INSERT INTO " + CadencSensorDataDb.TABLE_NAME + "( " +
            CadenceSensorModel.sensorIdKey + ",measureIndex,timeRaw,duration,zoom,counter,counterDelta,rpm,rpmDelta" +
            ") VALUES (?,?,?,?,?,?,?,?,?)";

    public final void insertAtoms(CadencSensor measure, CadencSensorAtom[] atoms) {
        // Read once, outside the per-row binder, and bound as column 1 of every row so each atom
        // points at its measurement; measure must also be a ProjectItem or the cast throws.
        final long measureId = ((ProjectItem) measure).getId();

        batchInsert(insertSql, atoms, (st, atom) -> {
            st.setLong(1, measureId);
            st.setInt(2, atom.index);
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

    public final CadencSensorAtom findAtom(final long atomId) {
        final String sql = " SELECT * FROM " + CadencSensorDataDb.TABLE_NAME + " WHERE " + CadenceSensorModel.dataIdKey + "=" + atomId + " LIMIT 1";
        CadenceSensorModel record = new CadenceSensorModel();
        // fill returns false when no row has this id, so an unknown id gives null rather than an
        // empty atom.
        if (!fill(record, sql)) {
            return null;
        }
        return record.getSensor();
    }

    public final CadenceAtomList loadAtoms(CadencSensor measure, int zoom, int offset, int limit) {
        final CadenceAtomList list = new CadenceAtomList();
        // Ordering by timeRaw keeps pages consistent: with offset 100 and limit 50 the query
        // returns the 101st to 150th atoms of that zoom in time order.
        final String sql = " SELECT * FROM " + CadencSensorDataDb.TABLE_NAME + " WHERE "
                + CadenceSensorModel.sensorIdKey + "=" + ((ProjectItem) measure).getId()
                + " AND zoom=" + zoom
                + " ORDER BY timeRaw"
                + " LIMIT " + offset + ", " + limit;
        execute(cn -> {
            ResultSet rs = cn.createStatement().executeQuery(sql);
            while (rs.next()) {
                // A fresh model per row, so each added atom comes from its own record.
                CadenceSensorModel r = new CadenceSensorModel();
                r.read(rs);
                list.add(r.getSensor());
            }
        });
        return list;
    }

}

/*
 * Writes and reads slope measurement atoms in the sensors_slope_data table, each row tied to its
 * slope sensor by the sensor's id. Inserts go in one batch per call, and reads either fetch a
 * single row by data id or page through one sensor's rows at a given zoom, ordered by timeRaw.
 */
package com.dradara.sensor.db;

import com.dradara.desktop.model.SlopeRecord;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.SlopeSensor;

import com.dradara.sensor.list.SlopeAtomList;
import com.dradara.sdk.data.SlopeSensorAtom;

import java.sql.ResultSet;
import java.sql.Statement;

import org.cydebex.core.db.DbConnector;

public final class SlopeDataProvider extends SensorDataDao {

    public static final String TABLE_NAME = "sensors_slope_data";


    public SlopeDataProvider(DbConnector dbConnector) {
        super(dbConnector, TABLE_NAME);
    }


    /**
     * Sixteen columns and sixteen placeholders, bound in the same order by insertSlopeAtoms.
     */
    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + "( "
            + SlopeRecord.sensorIdKey + ","
            + "measureIndex,"
            + "timeRaw,"
            + "duration,"
            + "zoom,"
            + "distance,"
            + "distanceDelta,"
            + "distanceSlope,"
            + "elevation,"
            + "elevationDelta,"
            + "eleUp,"
            + "eleUpDelta,"
            + "eleDown,"
            + "eleDownDelta,"
            + "slopeType,"
            + "slopePercent"
            + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";


    public final void insertSlopeAtoms(SlopeSensor record, SlopeSensorAtom[] atoms) {
        // Read once before the batch, so every atom row gets the same sensor id.
        long recordId = ((ProjectItem) record).getId();
        insertBatch(INSERT_SQL, atoms, (ps, atom) -> {
            ps.setLong(1, recordId);

            ps.setLong(2, atom.index);
            ps.setLong(3, atom.timeRaw);
            statementSetValue(ps, 4, atom.duration);
            // The zoom column is 19 for every atom written here, so loadSlopeAtoms returns these
            // rows only when called with zoom 19.
            statementSetValue(ps, 5, 19);
            statementSetValue(ps, 6, atom.distance);
            statementSetValue(ps, 7, atom.distanceDelta);
            statementSetValue(ps, 8, atom.distanceSlope);
            statementSetValue(ps, 9, atom.elevation);
            statementSetValue(ps, 10, atom.elevationDelta);
            statementSetValue(ps, 11, atom.eleUp);
            statementSetValue(ps, 12, atom.eleUpDelta);
            statementSetValue(ps, 13, atom.eleDown);
            statementSetValue(ps, 14, atom.eleDownDelta);
            statementSetValue(ps, 15, atom.slopeType);
            statementSetValue(ps, 16, atom.slopePercent);


        });
    }

    /**
     * Returns null when no row has this data id; LIMIT 1 keeps at most one row.
     */
    private SlopeSensorAtom loadSlopeAtom(long localId) {
        String sql = " SELECT *"
                + " FROM " + getTableName()
                + " WHERE " + SlopeRecord.dataIdKey + "=" + localId
                + " LIMIT 1";
        SlopeRecord m = new SlopeRecord();
        // fill returning false is the no-row case.
        if (!fill(m, sql)) {
            return null;
        }
        return m.getSensor();
    }

    /**
     * Returns one page of a sensor's atoms at one zoom, in timeRaw order; from and size go into
     * the LIMIT offset, count form, so from 100 and size 50 yields the 101st to the 150th matching
     * rows.
     */
    private SlopeAtomList loadSlopeAtoms(SlopeSensor source, int zoom, int from, int size) {
        SlopeAtomList ds = new SlopeAtomList();
        String sql = " SELECT *"
                + " FROM " + TABLE_NAME
                + " WHERE " + SlopeRecord.sensorIdKey + "=" + ((ProjectItem) source).getId()
                + " AND zoom=" + zoom
                + " ORDER BY timeRaw"
                + " LIMIT " + from + ", " + size;
        execute((connection)->{
            Statement stmt = connection.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {

                // A new SlopeRecord for each row, so each atom added to the list comes from its
                // own record.
                SlopeRecord m = new SlopeRecord();

                m.read(rs);
                ds.add(m.getSensor());

            }
        });

        return ds;
    }


}

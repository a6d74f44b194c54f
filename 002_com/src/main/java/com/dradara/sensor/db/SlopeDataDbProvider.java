/*
 * Stores slope measurements for a slope sensor in the sensors_slope_data table. insertAtoms writes
 * an array of measurements as one batch, tagged with the sensor's id; getAtomById reads a single
 * row by its data id; and loadAtoms reads one page of rows for a sensor and zoom, ordered by time.
 */
package com.dradara.sensor.db;

import com.dradara.desktop.model.SlopeRecord;
import com.dradara.sdk.data.SlopeSensorAtom;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.SlopeSensor;
import com.dradara.sensor.list.SlopeAtomList;

import java.sql.ResultSet;
import java.sql.Statement;

import org.cydebex.core.db.DbConnector;

public class SlopeDataDbProvider extends SensorAtomDb {

    public static final String TABLE_NAME = "sensors_slope_data";

    public SlopeDataDbProvider(DbConnector dbConnector) {
        super(dbConnector, TABLE_NAME);
    }

    /**
     * Sixteen columns and sixteen placeholders; the indexes used in insertAtoms follow this column
     * order.
     */
    private static final String INSERT_SQL =
            "INSERT INTO " + TABLE_NAME + "( "
                    + SlopeRecord.sensorIdKey + ",measureIndex,timeRaw,duration,zoom,"
                    + "distance,distanceDelta,distanceSlope,elevation,elevationDelta,eleUp,eleUpDelta,eleDown,eleDownDelta,slopeType,slopePercent)"
                    + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * The sensor id is read once and written into column 1 of every row in the batch.
     */
    public final void insertAtoms(SlopeSensor slopeSensor, SlopeSensorAtom[] atoms) {
        long sensorId = ((ProjectItem) slopeSensor).getId();

        batchInsert(INSERT_SQL, atoms, (pst, atom) -> {
            pst.setLong(1, sensorId);
            pst.setLong(2, atom.index);
            pst.setLong(3, atom.timeRaw);
            statementSetValue(pst, 4, atom.duration);

            // Every row gets the constant 19 as its zoom, so loadAtoms only finds rows from this
            // method when called with zoom 19.
            statementSetValue(pst, 5, 19);

            statementSetValue(pst, 6, atom.distance);
            statementSetValue(pst, 7, atom.distanceDelta);
            statementSetValue(pst, 8, atom.distanceSlope);

            statementSetValue(pst, 9, atom.elevation);
            statementSetValue(pst, 10, atom.elevationDelta);

            statementSetValue(pst, 11, atom.eleUp);
            statementSetValue(pst, 12, atom.eleUpDelta);

            statementSetValue(pst, 13, atom.eleDown);
            statementSetValue(pst, 14, atom.eleDownDelta);

            statementSetValue(pst, 15, atom.slopeType);
            statementSetValue(pst, 16, atom.slopePercent);
        });
    }

    /**
     * Returns null when no row has this data id; otherwise it returns the measurement of the
     * single row read.
     */
    public final com.dradara.sdk.data.SlopeSensorAtom getAtomById(long id) {
        String query = " SELECT * FROM " + getTableName() + " WHERE "+SlopeRecord.dataIdKey+"=" + id + " LIMIT 1";

        var db = new SlopeRecord();

        if (!fill(db, query)) {
            return null;
        }
        return db.getSensor();
    }

    /**
     * Returns at most count rows, skipping offset rows in timeRaw order; for example offset 100
     * and count 50 give rows 101 to 150. An empty page yields an empty list, not null.
     */
    public final SlopeAtomList loadAtoms(SlopeSensor sensor, int zoom, int offset, int count) {
        SlopeAtomList list = new SlopeAtomList();

        String query = " SELECT * FROM " + TABLE_NAME + " WHERE " +
                SlopeRecord.sensorIdKey + "=" + ((ProjectItem) sensor).getId() + " AND " +
                "zoom=" + zoom + " ORDER BY timeRaw LIMIT " + offset + ", " + count;

        execute(connection -> {
            Statement st = connection.createStatement();
            ResultSet rs = st.executeQuery(query);

            // Each row is read into a fresh SlopeRecord, and only its measurement is kept in the
            // list.
            while (rs.next()) {
                var item = new SlopeRecord();
                item.read(rs);
                list.add(item.getSensor());
            }
        });

        return list;
    }
}

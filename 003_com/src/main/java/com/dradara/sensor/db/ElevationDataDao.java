/*
 * Stores and reads per-sample elevation readings for one sensor. saveAtoms batch-inserts atoms,
 * and queryAtoms pages a sensor's rows at one zoom level in timeRaw order through fillList.
 * findAtom loads one row by data id.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.ElevationSensor;

import com.dradara.sensor.list.ElevationAtomList;
import com.dradara.desktop.model.ElevationData;
import com.dradara.sdk.data.ElevationSensorAtom;

import java.sql.ResultSet;
import java.sql.Statement;

import org.cydebex.core.db.DbConnector;

public final class ElevationDataDao extends SensorAtomDb {

    public static final String TABLE_NAME = "sensors_elevation_data";

    public ElevationDataDao(DbConnector dbConnector) {
        super(dbConnector, TABLE_NAME);
    }

    private static final String insertSQL = "INSERT INTO " + TABLE_NAME + "( " +
            ElevationData.sensorIdKey +
            ",measureIndex,timeRaw,duration,zoom,elevation,elevationDelta,elevationFull" +
            ") VALUES (?,?,?,?,?,?,?,?)";

    /**
     * Yields the WHERE part for one sensor at one zoom level; sensor 7 at zoom 19 gives the sensor
     * id column =7 AND zoom=19.
     */
    private static String zoomCondition(ElevationSensor record, int zoom) {
        return ElevationData.sensorIdKey + "=" + record.getId() + " AND zoom=" + zoom;
    }

    /**
     * Runs the query on a connection from execute and appends one atom per result row, each read
     * through a new ElevationData model, keeping the query's row order.
     */
    private void fillList(ElevationAtomList list, String sql) {
        execute(con -> {
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery(sql);

            while (rs.next()) {
                ElevationData data = new ElevationData();
                data.read(rs);
                list.add(data.getSensor());
            }
        });
    }

    public final ElevationAtomList queryAtoms(ElevationSensor record, int zoom, int offset, int limit) {
        ElevationAtomList list = new ElevationAtomList();

        // With offset 0 and limit 50 this returns the sensor's first 50 rows at that zoom, ordered
        // by timeRaw.
        String sql = " SELECT " +
                " * " +
                " FROM " + TABLE_NAME +
                " WHERE " + zoomCondition(record, zoom) +
                " ORDER BY timeRaw LIMIT " + offset + ", " + limit;

        fillList(list, sql);

        return list;
    }

    public final ElevationSensorAtom findAtom(long atomId) {
        String sql = " SELECT " +
                " * " +
                " FROM " + TABLE_NAME +
                " WHERE " + ElevationData.dataIdKey + "=" + atomId + " LIMIT 1";

        ElevationData data = new ElevationData();
        // Null, not an empty atom, when fill returns false.
        if (!fill(data, sql))
            return null;

        return data.getSensor();
    }

    public final void saveAtoms(ElevationSensor record, ElevationSensorAtom[] atoms) {
        long srcId = record.getId();
        batchInsert(insertSQL, atoms, (ps, d) -> {
            ps.setLong(1, srcId);
            ps.setLong(2, d.index);
            ps.setLong(3, d.timeRaw);
            statementSetValue(ps, 4, d.duration);
            // Every saved atom gets zoom 19 here, whatever zoom a later queryAtoms call asks for.
            statementSetValue(ps, 5, 19);
            statementSetValue(ps, 6, d.elevation);
            statementSetValue(ps, 7, d.elevationDelta);
            statementSetValue(ps, 8, d.elevationFull);
        });
    }
}

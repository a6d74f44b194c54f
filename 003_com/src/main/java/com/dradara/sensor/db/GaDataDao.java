/*
 * Stores and reads per-sample angle readings of GA sensors. saveAtoms takes the zoom level from
 * its caller and writes it into every row. queryAtoms builds its sensor-and-zoom condition inline
 * before paging rows in timeRaw order, and findAtom loads one row by data id.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.GaSensor;

import com.dradara.sensor.list.GaAtomList;
import com.dradara.desktop.model.GaData;
import com.dradara.sdk.data.GaSensorAtom;

import java.sql.ResultSet;
import java.sql.Statement;

import org.cydebex.core.db.DbConnector;

public final class GaDataDao extends SensorAtomDb {
    public static final String TABLE_NAME = "sensors_ga_data";

    public GaDataDao(DbConnector dbConnector) {
        super(dbConnector, TABLE_NAME);
    }

    /**
     * Seven placeholders; saveAtoms binds them in this column order.
     */
    private static final String insertSQL = "INSERT INTO " + TABLE_NAME + "( " +
            GaData.sensorIdKey +
            ",measureIndex,timeRaw,duration,zoom,angle_x,angle_y" +
            ") VALUES (?,?,?,?,?,?,?)";

    public final GaSensorAtom findAtom(long atomId) {
        String sql = " SELECT " +
                " * " +
                " FROM " + TABLE_NAME +
                " WHERE " + GaData.dataIdKey + "=" + atomId + " LIMIT 1";

        GaData data = new GaData();
        if (!fill(data, sql))
            return null;

        return data.getSensor();
    }

    public final void saveAtoms(GaSensor record, int zoom, GaSensorAtom[] atoms) {
        long srcId = record.getId();
        batchInsert(insertSQL, atoms, (ps, d) -> {
            ps.setLong(1, srcId);
            // The atom index is bound as an int here, where the electric and elevation DAOs bind
            // it as a long.
            ps.setInt(2, d.index);
            ps.setLong(3, d.timeRaw);
            statementSetValue(ps, 4, d.duration);
            // One zoom value covers the whole batch, so all atoms saved in one call share a zoom
            // level.
            statementSetValue(ps, 5, zoom);
            statementSetValue(ps, 6, d.angleX);
            statementSetValue(ps, 7, d.angleY);
        });
    }

    public final GaAtomList queryAtoms(GaSensor record, int zoom, int offset, int limit) {
        GaAtomList list = new GaAtomList();

        String sql = " SELECT " +
                " * " +
                " FROM " + TABLE_NAME +
                " WHERE " + GaData.sensorIdKey + "=" + record.getId() +
                " AND zoom=" + zoom +
                " ORDER BY timeRaw LIMIT " + offset + ", " + limit;

        execute(con -> {
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery(sql);

            while (rs.next()) {
                GaData data = new GaData();
                data.read(rs);
                list.add(data.getSensor());
            }
        });

        return list;
    }
}

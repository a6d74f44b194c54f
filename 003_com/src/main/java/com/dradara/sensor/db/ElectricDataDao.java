/*
 * Stores and reads per-sample electric readings. saveAtoms batch-inserts an atom array under one
 * sensor id, queryAtoms pages through rows in timeRaw order, and findAtom loads a single row by
 * its data id. Each read goes through an ElectricData model that reads the result set and hands
 * back the sensor atom.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.ElectricSensor;

import com.dradara.sensor.list.ElectricAtomList;
import com.dradara.desktop.model.ElectricData;
import com.dradara.sdk.data.ElectricSensorAtom;

import java.sql.ResultSet;
import java.sql.Statement;

import org.cydebex.core.db.DbConnector;

public final class ElectricDataDao extends SensorAtomDb {

    public static final String TABLE_NAME = "sensors_electric_data";

    public ElectricDataDao(DbConnector dbConnector) {
        super(dbConnector, TABLE_NAME);
    }

    /**
     * Eleven placeholders, in the order the lambda in saveAtoms binds them.
     */
    private static final String insertSQL = "INSERT INTO " + TABLE_NAME + "( " +
            ElectricData.sensorIdKey +
            ",measureIndex,timeRaw,duration,zoom,voltage,current,power,voltageDelta,currentDelta,powerDelta" +
            ") VALUES (?,?,?,?,?,?,?,?,?,?,?)";

    public final void saveAtoms(ElectricSensor record, ElectricSensorAtom[] atoms) {
        // The id is read once so every atom in the batch is stored under the same sensor.
        long srcId = record.getId();
        batchInsert(insertSQL, atoms, (ps, d) -> {
            ps.setLong(1, srcId);
            ps.setLong(2, d.index);
            ps.setLong(3, d.timeRaw);
            statementSetValue(ps, 4, d.duration);
            // The zoom column is written as the constant 19 for every atom saved here.
            statementSetValue(ps, 5, 19);
            statementSetValue(ps, 6, d.voltage);
            statementSetValue(ps, 7, d.current);
            statementSetValue(ps, 8, d.power);
            statementSetValue(ps, 9, d.voltageDelta);
            statementSetValue(ps, 10, d.currentDelta);
            statementSetValue(ps, 11, d.powerDelta);
        });
    }

    public final ElectricAtomList queryAtoms(ElectricSensor record, int zoom, int offset, int limit) {
        ElectricAtomList list = new ElectricAtomList();

        String sql = " SELECT " +
                " * " +
                " FROM " + TABLE_NAME +
                " WHERE " + zoomFilter(record, zoom) +
                " ORDER BY timeRaw LIMIT " + offset + ", " + limit;

        execute(con -> {
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery(sql);

            while (rs.next()) {
                ElectricData data = new ElectricData();
                // A new model is read per row, so each atom added to the list comes from its own
                // ElectricData.
                data.read(rs);
                list.add(data.getSensor());
            }
        });

        return list;
    }

    public final ElectricSensorAtom findAtom(long atomId) {
        String sql = " SELECT " +
                " * " +
                " FROM " + TABLE_NAME +
                " WHERE " + ElectricData.dataIdKey + "=" + atomId + " LIMIT 1";

        ElectricData data = new ElectricData();
        // When fill returns false the method returns null instead of an empty atom.
        if (!fill(data, sql))
            return null;

        return data.getSensor();
    }
}

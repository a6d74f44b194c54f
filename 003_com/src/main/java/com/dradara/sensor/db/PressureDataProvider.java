/*
 * Stores pressure measurements for a sensor in sensors_pressure_data, one row per atom, holding
 * the sensor id, measure index, raw time, duration, zoom, pressure and pressure delta. insertAtoms
 * writes a whole array through the inherited insertBatch. selectAtoms pages rows for a sensor and
 * zoom using the inherited zoomCondition. findAtom loads one row by data id. Each row is read into
 * a PressureData, and its sensor atom is what the caller receives.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.PressureSensor;

import com.dradara.desktop.model.PressureData;
import com.dradara.sensor.list.PressureAtomList;
import com.dradara.sdk.data.PressureSensorAtom;

import java.sql.ResultSet;
import java.sql.Statement;

import org.cydebex.core.db.DbConnector;

public final class PressureDataProvider extends SensorDataDao {
    public static final String TABLE = "sensors_pressure_data";

    public PressureDataProvider(DbConnector connector) {
        super(connector, TABLE);
    }

    /**
     * Seven placeholders in the same order as the seven columns, which the binder in insertAtoms
     * fills by position.
     */
    private static final String INSERT_SQL = "INSERT INTO " + TABLE + "( "
            + PressureData.sensorIdKey + ","
            + "measureIndex,timeRaw,duration,zoom,pressure,pressureDelta"
            + ") VALUES (?,?,?,?,?,?,?)";

    public final void insertAtoms(PressureSensor record,
                                  PressureSensorAtom[] array) {
        long sensorId = record.getId();
        // The sensor id is read once before the batch, so every row in the array gets the same id;
        // pressure and pressureDelta are boxed as Integer before binding.
        this.insertBatch(INSERT_SQL, array, (ps, atom) -> {
            ps.setLong(1, sensorId);
            ps.setLong(2, atom.index);
            ps.setLong(3, atom.timeRaw);
            statementSetValue(ps, 4, Long.valueOf(atom.duration));
            // The zoom column is written as 19 for every row, since this method takes no zoom
            // argument.
            statementSetValue(ps, 5, Integer.valueOf(19));
            statementSetValue(ps, 6, Integer.valueOf(atom.pressure));
            statementSetValue(ps, 7, Integer.valueOf(atom.pressureDelta));
        });
    }

    private PressureAtomList selectAtoms(PressureSensor record, int zoom,
                                         int offset, int limit) {
        PressureAtomList list = new PressureAtomList();
        // The WHERE clause comes from the inherited zoomCondition for this sensor and zoom. LIMIT
        // offset, count then pages the timeRaw order; for example, offset 0 and limit 20 give the
        // 20 earliest matching rows.
        String sql = " SELECT * FROM " + TABLE + " WHERE "
                + this.zoomCondition(record, zoom) + " ORDER BY timeRaw"
                + " LIMIT " + offset + ", " + limit;
        this.execute((connection) -> {
            Statement stmt = connection.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                PressureData data = new PressureData();
                data.read(rs);
                list.add(data.getSensor());
            }
        });
        return list;
    }

    /**
     * Returns null when no row has that data id; otherwise LIMIT 1 means a single row is read.
     */
    private PressureSensorAtom findAtom(long id) {
        String sql = " SELECT * FROM " + TABLE + " WHERE "
                + PressureData.dataIdKey + "=" + id + " LIMIT 1";
        PressureData data = new PressureData();
        if (!this.fill(data, sql))
            return null;
        return data.getSensor();
    }
}

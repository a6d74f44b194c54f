/*
 * Stores meteo measurements for a sensor in sensors_meteo_data, one row per atom, holding the
 * sensor id, measure index, raw time, duration, zoom, pressure and temperature. Atoms are written
 * together through the inherited insertBatch. They are read back either singly by data id or as a
 * page for one sensor and zoom ordered by timeRaw. Each row is read into a MeteoData, and its
 * sensor atom is what the caller receives.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.MeteoSensor;

import com.dradara.desktop.model.MeteoData;
import com.dradara.sensor.list.MeteoAtomList;
import com.dradara.sdk.data.MeteoSensorAtom;

import java.sql.ResultSet;
import java.sql.Statement;

import org.cydebex.core.db.DbConnector;

public final class MeteoDataProvider extends SensorDataDao {
    public static final String TABLE = "sensors_meteo_data";

    public MeteoDataProvider(DbConnector connector) {
        super(connector, TABLE);
    }

    /**
     * Seven placeholders in the same order as the seven columns, and insertAtoms binds them by
     * those positions.
     */
    private static final String INSERT_SQL = "INSERT INTO "
            + TABLE + "( "
            + MeteoData.sensorIdKey + ","
            + "measureIndex,timeRaw,duration,zoom,pressure,temperature"
            + ") VALUES (?,?,?,?,?,?,?)";

    /**
     * Returns null when no row has that data id.
     */
    private MeteoSensorAtom findAtom(long id) {
        String sql = " SELECT * FROM " + TABLE + " WHERE " +
                MeteoData.dataIdKey + "=" + id + " LIMIT 1";
        MeteoData data = new MeteoData();
        if (!this.fill(data, sql))
            return null;
        return data.getSensor();
    }

    private MeteoAtomList selectAtoms(MeteoSensor record, int zoom, int offset,
                                      int limit) {
        MeteoAtomList list = new MeteoAtomList();
        // LIMIT offset, count skips offset rows and then returns up to count rows; for example,
        // offset 100 and limit 50 give the 101st to 150th rows of this sensor at this zoom, sorted
        // by timeRaw.
        String sql = " SELECT * FROM " + TABLE + " WHERE "
                + MeteoData.sensorIdKey + "=" + record.getId()
                + " AND zoom=" + zoom
                + " ORDER BY timeRaw"
                + " LIMIT " + offset + ", " + limit;
        this.execute((connection) -> {
            Statement stmt = connection.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            while (rs.next()) {
                MeteoData data = new MeteoData();
                data.read(rs);
                list.add(data.getSensor());
            }
        });
        return list;
    }

    private void insertAtoms(MeteoSensor record, int zoom,
                             MeteoSensorAtom[] array) {
        long sensorId = record.getId();
        // Every atom in the array is written with the same sensor id and the same zoom argument;
        // only index, time, duration, pressure and temperature vary per row.
        this.insertBatch(INSERT_SQL, array, (ps, atom) -> {
            ps.setLong(1, sensorId);
            ps.setInt(2, atom.index);
            ps.setLong(3, atom.timeRaw);
            statementSetValue(ps, 4, Long.valueOf(atom.duration));
            statementSetValue(ps, 5, Integer.valueOf(zoom));
            statementSetValue(ps, 6, atom.pressure);
            statementSetValue(ps, 7, atom.temperature);
        });
    }

}

/*
 * Reads and writes meteo measurement rows in sensors_meteo_data, each tied to a sensor id and a
 * zoom level. Reads build a MeteoData record from each result row, and its getSensor() yields the
 * atom handed back to callers. insertAtoms writes a whole array in one batchInsert call, giving
 * every row the same zoom.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.MeteoSensor;
import com.dradara.sensor.list.MeteoAtomList;
import com.dradara.desktop.model.MeteoData;
import com.dradara.sdk.data.MeteoSensorAtom;

import java.sql.ResultSet;
import java.sql.Statement;

import org.cydebex.core.db.DbConnector;

public class MeteoSensorDataProvider extends SensorAtomDb {

    public static final String TABLE_NAME = "sensors_meteo_data";

    public MeteoSensorDataProvider(DbConnector db) {
        super(db, TABLE_NAME);
    }

    /**
     * This column order fixes the placeholder indices used in insertAtoms: 1 sensor id, 2
     * measureIndex, 3 timeRaw, 4 duration, 5 zoom, 6 pressure, 7 temperature.
     */
    private static final String INSERT_SQL = ""
            .concat("INSERT INTO " + TABLE_NAME + "( ")
            .concat(MeteoData.sensorIdKey).concat(",")
            .concat("measureIndex,timeRaw,duration,zoom,pressure,temperature")
            .concat(") VALUES (?,?,?,?,?,?,?)");

    public final MeteoSensorAtom findAtom(long mdId) {
        String query = ""
                .concat(" SELECT * FROM " + TABLE_NAME)
                .concat(" WHERE " + MeteoData.dataIdKey + "=" + mdId)
                .concat(" LIMIT 1");
        MeteoData rec = new MeteoData();
        // When fill returns false, null is returned instead of the atom of an unfilled record.
        if (!fill(rec, query)) {
            return null;
        }
        return rec.getSensor();
    }

    public final MeteoAtomList listAtoms(MeteoSensor sensor, int zoom, int from, int count) {
        MeteoAtomList list = new MeteoAtomList();

        // LIMIT from, count means offset then row count: with from 20 and count 10 it returns the
        // 21st to 30th rows in timeRaw order for that sensor and zoom.
        String query = ""
                .concat(" SELECT * FROM " + TABLE_NAME)
                .concat(" WHERE " + MeteoData.sensorIdKey + "=" + sensor.getId())
                .concat(" AND zoom=" + zoom)
                .concat(" ORDER BY timeRaw")
                .concat(" LIMIT " + from + ", " + count);

        execute(connection -> {
            Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery(query);
            while (rs.next()) {
                // Each row gets a fresh record, so every atom added to the list comes from its own
                // MeteoData.
                MeteoData rec = new MeteoData();
                rec.read(rs);
                list.add(rec.getSensor());
            }
        });

        return list;
    }

    public final void insertAtoms(MeteoSensor sensor, final int zoom, MeteoSensorAtom[] atoms) {
        final long sensorId = sensor.getId();

        batchInsert(INSERT_SQL, atoms, (ps, atom) -> {
            ps.setLong(1, sensorId);
            ps.setInt(2, atom.index);
            ps.setLong(3, atom.timeRaw);
            statementSetValue(ps, 4, atom.duration);

            statementSetValue(ps, 5, zoom);
            statementSetValue(ps, 6, atom.pressure);
            statementSetValue(ps, 7, atom.temperature);
        });
    }
}

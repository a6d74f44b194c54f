/*
 * Stores pressure measurement rows in sensors_pressure_data, keyed by sensor id and zoom.
 * insertAtoms writes a whole array in one batch, listAtoms pages through one sensor's rows at a
 * given zoom in time order, and findAtom fetches a single row by its data id. Reads go through
 * PressureData records, whose getSensor() gives the returned atom.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.PressureSensor;
import com.dradara.sensor.list.PressureAtomList;
import com.dradara.desktop.model.PressureData;
import com.dradara.sdk.data.PressureSensorAtom;

import java.sql.ResultSet;
import java.sql.Statement;

import org.cydebex.core.db.DbConnector;

public class PressureSensorDataProvider extends SensorAtomDb {

    public static final String TABLE_NAME = "sensors_pressure_data";

    public PressureSensorDataProvider(DbConnector db) {
        super(db, TABLE_NAME);
    }

    /**
     * The placeholder indices in insertAtoms follow this list: 1 sensor id, 2 measureIndex, 3
     * timeRaw, 4 duration, 5 zoom, 6 pressure, 7 pressureDelta.
     */
    private static final String INSERT_SQL = ""
            .concat("INSERT INTO " + TABLE_NAME + "( ")
            .concat(PressureData.sensorIdKey).concat(",")
            .concat("measureIndex,timeRaw,duration,zoom,pressure,pressureDelta")
            .concat(") VALUES (?,?,?,?,?,?,?)");

    public final void insertAtoms(PressureSensor sensor, PressureSensorAtom[] atoms) {
        final long sensorId = sensor.getId();

        batchInsert(INSERT_SQL, atoms, (ps, atom) -> {
            ps.setLong(1, sensorId);
            ps.setLong(2, atom.index);
            ps.setLong(3, atom.timeRaw);
            statementSetValue(ps, 4, atom.duration);

            // raw atoms are always stored with zoom 19
            statementSetValue(ps, 5, 19);
            statementSetValue(ps, 6, atom.pressure);
            statementSetValue(ps, 7, atom.pressureDelta);
        });
    }

    public final PressureAtomList listAtoms(PressureSensor sensor, int zoom, int from, int limit) {
        PressureAtomList list = new PressureAtomList();

        String query = ""
                .concat(" SELECT * FROM " + TABLE_NAME)
                .concat(" WHERE " + zoomFilter(sensor, zoom))
                .concat(" ORDER BY timeRaw")
                .concat(" LIMIT " + from + ", " + limit);

        execute(connection -> {
            Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery(query);
            while (rs.next()) {
                PressureData rec = new PressureData();
                rec.read(rs);
                list.add(rec.getSensor());
            }
        });

        return list;
    }


    public final PressureSensorAtom findAtom(long mdId) {
        String query = ""
                .concat(" SELECT * FROM " + TABLE_NAME)
                .concat(" WHERE " + PressureData.dataIdKey + "=" + mdId)
                .concat(" LIMIT 1");
        PressureData rec = new PressureData();
        // No matching row gives null rather than an empty atom.
        if (!fill(rec, query)) {
            return null;
        }
        return rec.getSensor();
    }

}

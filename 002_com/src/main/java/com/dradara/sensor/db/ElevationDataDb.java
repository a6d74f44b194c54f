package com.dradara.sensor.db;

import com.dradara.desktop.model.ElevationData;
import com.dradara.sdk.data.ElevationSensorAtom;
import com.dradara.sensor.ElevationSensor;
import com.dradara.sensor.list.ElevationAtomList;

import java.sql.ResultSet;

import org.cydebex.core.db.DbConnector;

/**
 * Stores the per-atom rows of elevation sensors (elevation,elevationDelta,elevationFull).
 */
public class ElevationDataDb extends SensorAtomDb {

    public static final String TABLE_NAME = "sensors_elevation_data";

    public ElevationDataDb(DbConnector db) {
        super(db, TABLE_NAME);
    }

    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + "( " + ElevationData.sensorIdKey
            + ",measureIndex,timeRaw,duration,zoom,elevation,elevationDelta,elevationFull) VALUES (?,?,?,?,?,?,?,?)";

    /**
     * New atoms are stored at zoom 19, all in one transaction.
     */
    public final void saveAtoms(ElevationSensor sensor, ElevationSensorAtom[] atoms) {
        final long sensorId = sensor.getId();
        batchInsert(INSERT_SQL, atoms, (st, atom) -> {
            st.setLong(1, sensorId);
            st.setLong(2, atom.index);
            st.setLong(3, atom.timeRaw);
            statementSetValue(st, 4, atom.duration);
            statementSetValue(st, 5, 19);
            statementSetValue(st, 6, atom.elevation);
            statementSetValue(st, 7, atom.elevationDelta);
            statementSetValue(st, 8, atom.elevationFull);
        });
    }

    /**
     * A page of atoms of the zoom in timeRaw order.
     */
    public final ElevationAtomList queryAtoms(ElevationSensor sensor, int zoom, int offset, int limit) {
        ElevationAtomList list = new ElevationAtomList();
        String sql = " SELECT * FROM " + TABLE_NAME + " WHERE " + zoomFilter(sensor, zoom)
                + " ORDER BY timeRaw LIMIT " + offset + ", " + limit;
        execute(cn -> {
            ResultSet rs = cn.createStatement().executeQuery(sql);
            while (rs.next()) {
                ElevationData row = new ElevationData();
                row.read(rs);
                list.add(row.getSensor());
            }
        });
        return list;
    }

    /**
     * The atom with the given data id, or null.
     */
    public final ElevationSensorAtom findAtom(long atomId) {
        ElevationSensorAtom[] atom = {null};
        execute(cn -> {
            java.sql.PreparedStatement ps = cn.prepareStatement("SELECT * FROM " + TABLE_NAME + " WHERE " + ElevationData.dataIdKey + "=?");
            ps.setLong(1, atomId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                ElevationData row = new ElevationData();
                row.read(rs);
                atom[0] = row.getSensor();
            }
        });
        return atom[0];
    }
}

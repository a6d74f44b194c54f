package com.dradara.sensor.db;

import com.dradara.desktop.model.GaData;
import com.dradara.sdk.data.GaSensorAtom;
import com.dradara.sensor.GaSensor;
import com.dradara.sensor.list.GaAtomList;

import java.sql.ResultSet;

import org.cydebex.core.db.DbConnector;

/**
 * Stores the per-atom rows of acceleration angle sensors (angle_x,angle_y).
 */
public class GaDataDb extends SensorAtomDb {

    public static final String TABLE_NAME = "sensors_ga_data";

    public GaDataDb(DbConnector db) {
        super(db, TABLE_NAME);
    }

    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + "( " + GaData.sensorIdKey
            + ",measureIndex,timeRaw,duration,zoom,angle_x,angle_y) VALUES (?,?,?,?,?,?,?)";

    public final void saveAtoms(GaSensor sensor, int zoom, GaSensorAtom[] atoms) {
        final long sensorId = sensor.getId();
        batchInsert(INSERT_SQL, atoms, (st, atom) -> {
            st.setLong(1, sensorId);
            st.setLong(2, atom.index);
            st.setLong(3, atom.timeRaw);
            statementSetValue(st, 4, atom.duration);
            statementSetValue(st, 5, zoom);
            statementSetValue(st, 6, atom.angleX);
            statementSetValue(st, 7, atom.angleY);
        });
    }

    /**
     * A page of atoms of the zoom in timeRaw order.
     */
    public final GaAtomList queryAtoms(GaSensor sensor, int zoom, int offset, int limit) {
        GaAtomList list = new GaAtomList();
        String sql = " SELECT * FROM " + TABLE_NAME + " WHERE " + zoomFilter(sensor, zoom)
                + " ORDER BY timeRaw LIMIT " + offset + ", " + limit;
        execute(cn -> {
            ResultSet rs = cn.createStatement().executeQuery(sql);
            while (rs.next()) {
                GaData row = new GaData();
                row.read(rs);
                list.add(row.getSensor());
            }
        });
        return list;
    }

    /**
     * The atom with the given data id, or null.
     */
    public final GaSensorAtom findAtom(long atomId) {
        GaSensorAtom[] atom = {null};
        execute(cn -> {
            java.sql.PreparedStatement ps = cn.prepareStatement("SELECT * FROM " + TABLE_NAME + " WHERE " + GaData.dataIdKey + "=?");
            ps.setLong(1, atomId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                GaData row = new GaData();
                row.read(rs);
                atom[0] = row.getSensor();
            }
        });
        return atom[0];
    }
}

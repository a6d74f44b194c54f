package com.dradara.sensor.db;

import com.dradara.desktop.model.GeoData;
import com.dradara.map.state.geo.LonLatBounds;
import com.dradara.sdk.data.GeoSensorAtom;
import com.dradara.sensor.GeoSensor;
import com.dradara.sensor.list.GeoAtomList;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.cydebex.core.db.DbConnector;

/**
 * Stores the per-atom rows of geo sensors (lat/lon with deltas), one set per zoom level.
 */
public class GeoDataDb extends SensorAtomDb {

    public static final String TABLE_NAME = "sensors_geo_data";

    public GeoDataDb(DbConnector db) {
        super(db, TABLE_NAME);
    }

    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + "( " + GeoData.sensorIdKey
            + ",measureIndex,timeRaw,duration,zoom,lat,lon,latDelta,lonDelta) VALUES (?,?,?,?,?,?,?,?,?)";

    public final void saveAtoms(GeoSensor sensor, int zoom, GeoSensorAtom[] atoms) {
        final long sensorId = sensor.getId();
        batchInsert(INSERT_SQL, atoms, (st, atom) -> {
            st.setLong(1, sensorId);
            st.setLong(2, atom.index);
            st.setLong(3, atom.timeRaw);
            statementSetValue(st, 4, atom.duration);
            statementSetValue(st, 5, zoom);
            statementSetValue(st, 6, atom.lat);
            statementSetValue(st, 7, atom.lon);
            statementSetValue(st, 8, atom.latDelta);
            statementSetValue(st, 9, atom.lonDelta);
        });
    }

    /**
     * Atoms of the zoom that overlap [time, time+duration).
     */
    private static String timeFilter(GeoSensor sensor, int zoom, long time, long duration) {
        return zoomFilter(sensor, zoom) + " AND (timeRaw+duration)>=" + time + " AND timeRaw<" + (time + duration);
    }

    public final GeoAtomList loadAtomsByTime(GeoSensor sensor, int zoom, long time, long duration) {
        GeoAtomList list = new GeoAtomList();
        String sql = " SELECT * FROM " + TABLE_NAME + " WHERE " + timeFilter(sensor, zoom, time, duration)
                + " ORDER BY timeRaw";
        execute(cn -> {
            ResultSet rs = cn.createStatement().executeQuery(sql);
            while (rs.next()) {
                GeoData row = new GeoData();
                row.read(rs);
                list.add(row.getSensor());
            }
        });
        return list;
    }

    /**
     * Bounds of the zoom-19 atoms in the period; empty when there are none.
     */
    public final LonLatBounds loadBounds(GeoSensor sensor, long time, long duration) {
        String sql = " SELECT MIN(lat) as latMin,MAX(lat) as latMax,MIN(lon) as lonMin,MAX(lon) as lonMax"
                + " FROM " + TABLE_NAME + " WHERE " + timeFilter(sensor, 19, time, duration);
        com.dradara.project.model.GeoSensor row = new com.dradara.project.model.GeoSensor();
        fill(row, sql);
        return row.getBounds();
    }
    /**
     * A page of atoms of the zoom in timeRaw order.
     */
    public final List<GeoSensorAtom> loadAtomsByPage(GeoSensor sensor, int zoom, int offset, int limit) {
        List<GeoSensorAtom> list = new ArrayList<>();
        String sql = " SELECT * FROM " + TABLE_NAME + " WHERE " + zoomFilter(sensor, zoom)
                + " ORDER BY timeRaw LIMIT " + offset + ", " + limit;
        execute(cn -> {
            ResultSet rs = cn.createStatement().executeQuery(sql);
            while (rs.next()) {
                GeoData row = new GeoData();
                row.read(rs);
                list.add(row.getSensor());
            }
        });
        return list;
    }

    /**
     * The atom with the given data id, or null.
     */
    public final GeoSensorAtom findAtom(long atomId) {
        GeoSensorAtom[] atom = {null};
        execute(cn -> {
            java.sql.PreparedStatement ps = cn.prepareStatement("SELECT * FROM " + TABLE_NAME + " WHERE " + GeoData.dataIdKey + "=?");
            ps.setLong(1, atomId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                GeoData row = new GeoData();
                row.read(rs);
                atom[0] = row.getSensor();
            }
        });
        return atom[0];
    }
}

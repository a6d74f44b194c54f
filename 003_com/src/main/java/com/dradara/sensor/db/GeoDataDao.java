/*
 * Stores and reads per-sample position readings of a geo sensor, with saveAtoms batch-inserting
 * atoms at a caller-given zoom. Reads select rows by page, by data id, by an instant, or by a time
 * window built in timeWindowCondition and shared by loadAtomsByTime, appendWindow and
 * computeBounds. fillList turns a result set into an atom list, while computeBounds folds the
 * window's latitude and longitude extremes into a LonLatBounds.
 */
package com.dradara.sensor.db;

import com.dradara.geo.state2.LonLatBounds;
import com.dradara.sensor.list.GeoAtomList;
import com.dradara.desktop.model.GeoData;
import com.dradara.desktop.model.GeoSensor;
import com.dradara.sdk.data.GeoSensorAtom;

import java.sql.ResultSet;
import java.sql.Statement;

import org.cydebex.core.db.DbConnector;

public final class GeoDataDao extends SensorAtomDb {

    public static final String TABLE_NAME = "sensors_geo_data";

    public GeoDataDao(DbConnector dbConnector) {
        super(dbConnector, TABLE_NAME);
    }

    /**
     * Nine placeholders; saveAtoms binds the four position values as doubles in this order.
     */
    private static final String insertSQL = "INSERT INTO " + TABLE_NAME + "( " +
            GeoData.sensorIdKey +
            ",measureIndex,timeRaw,duration,zoom,lat,lon,latDelta,lonDelta" +
            ") VALUES (?,?,?,?,?,?,?,?,?)";

    public final void saveAtoms(com.dradara.sensor.GeoSensor record, int zoom, GeoSensorAtom[] atoms) {
        long srcId = record.getId();
        batchInsert(insertSQL, atoms, (ps, d) -> {
            ps.setLong(1, srcId);
            ps.setInt(2, d.index);
            ps.setLong(3, d.timeRaw);
            statementSetValue(ps, 4, d.duration);
            statementSetValue(ps, 5, zoom);
            ps.setDouble(6, d.lat);
            ps.setDouble(7, d.lon);
            ps.setDouble(8, d.latDelta);
            ps.setDouble(9, d.lonDelta);
        });
    }

    /**
     * End time of a sample, since each row covers timeRaw up to timeRaw plus duration.
     */
    private static final String durationExpr = "(timeRaw+duration)";

    /**
     * Selects samples overlapping the half-open window from time to time+timeDelta at one zoom.
     * With time 1000 and timeDelta 500, a row at 900 lasting 200 ends at 1100 and is kept. A row
     * at 1500 fails 1500<1500, and a row at 700 lasting 200 ends at 900, so both are dropped.
     */
    private static String timeWindowCondition(com.dradara.sensor.GeoSensor record, int zoom, long time, long timeDelta) {
        return GeoData.sensorIdKey + "=" + record.getId() +
                " AND " + durationExpr + ">=" + time +
                " AND timeRaw<" + (time + timeDelta) +
                " AND zoom=" + zoom;
    }

    public final LonLatBounds computeBounds(com.dradara.sensor.GeoSensor record, long time, long timeDelta) {
        // Aggregates over the window's rows at zoom 19 only, returning one row with the four
        // extremes under the latMin, latMax, lonMin and lonMax aliases.
        String sql = " SELECT " +
                " MIN(lat) as latMin " +
                ",MAX(lat) as latMax " +
                ",MIN(lon) as lonMin " +
                ",MAX(lon) as lonMax" +
                " FROM " + TABLE_NAME +
                " WHERE " + timeWindowCondition(record, 19, time, timeDelta);


        GeoSensor bound = new GeoSensor();
        fill(bound, sql);

        // Each of the four extremes is added to a new LonLatBounds, so the result spans the
        // window's smallest and largest latitude and longitude.
        LonLatBounds bounds = new LonLatBounds();
        bounds.includeLat(bound.getLatMax().get());
        bounds.includeLat(bound.getLatMin().get());
        bounds.includeLon(bound.getLonMax().get());
        bounds.includeLon(bound.getLonMin().get());

        return bounds;
    }

    public final GeoSensorAtom findAtom(long atomId) {
        String sql = " SELECT " +
                " * " +
                " FROM " + TABLE_NAME +
                " WHERE " + GeoData.dataIdKey + "=" + atomId + " LIMIT 1";

        GeoData data = new GeoData();
        if (!fill(data, sql))
            return null;

        return data.getSensor();
    }

    /**
     * Finds the sample covering one instant with timeRaw<=time<timeRaw+duration, so a row at 900
     * lasting 200 covers 900 through 1099 but not 1100. There is no zoom condition, so rows of any
     * zoom level can match.
     */
    private GeoSensorAtom loadAt(com.dradara.sensor.GeoSensor record, long time) {
        String sql = " SELECT " +
                " * " +
                " FROM " + getTableName() +
                " WHERE " +
                " " + GeoData.sensorIdKey + " = " + record.getId() +
                " AND timeRaw<=" + time +
                " AND " + time + "<" + durationExpr +
                " LIMIT 1";

        GeoData data = new GeoData();
        if (!fill(data, sql))
            return null;

        return data.getSensor();
    }

    /**
     * Appends one atom per result row in the query's order; the list is not cleared here.
     */
    private void fillList(GeoAtomList list, String sql) {
        execute(con -> {
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery(sql);

            while (rs.next()) {
                GeoData data = new GeoData();
                data.read(rs);
                list.add(data.getSensor());
            }
        });
    }

    private void appendWindow(com.dradara.sensor.GeoSensor record, GeoAtomList list, int zoom, long time, long timeDelta){
        // Clearing first makes the list hold only this window's rows, in timeRaw order.
        list.clear();
        String sql = " SELECT " +
                " * " +
                " FROM " + TABLE_NAME +
                " WHERE " + timeWindowCondition(record, zoom, time, timeDelta) +
                " ORDER BY timeRaw";
        fillList(list, sql);
    }

    public final GeoAtomList loadAtomsByTime(com.dradara.sensor.GeoSensor record, int zoom, long time, long timeDelta) {
        GeoAtomList list = new GeoAtomList();
        list.clear();

        String sql = " SELECT " +
                " * " +
                " FROM " + TABLE_NAME +
                " WHERE " + timeWindowCondition(record, zoom, time, timeDelta) +
                " ORDER BY timeRaw";

        fillList(list, sql);

        return list;
    }

    /**
     * Offset counts rows, so offset 64 with limit 64 returns the second page.
     */
    public final GeoAtomList queryPage(com.dradara.sensor.GeoSensor record, int zoom, int offset, int limit) {
        GeoAtomList list = new GeoAtomList();

        String sql = " SELECT " +
                " * " +
                " FROM " + TABLE_NAME +
                " WHERE " + zoomFilter(record, zoom) +
                " ORDER BY timeRaw LIMIT " + offset + ", " + limit;

        fillList(list, sql);

        return list;
    }
}

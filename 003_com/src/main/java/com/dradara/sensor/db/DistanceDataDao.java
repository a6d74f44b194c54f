package com.dradara.sensor.db;

import com.dradara.sensor.DistanceSensor;
import com.dradara.sensor.ProjectItem;

import com.dradara.sensor.list.DistanceAtomList;
import com.dradara.desktop.model.DistanceSensorModel;
import com.dradara.sdk.data.DistanceSensorAtom;

import java.sql.ResultSet;
import java.sql.Statement;

import org.cydebex.core.db.DbConnector;

/**
 * DB access for distance sensor data records.
 */
public final class DistanceDataDao extends SensorDataDao {

    /**
     * Distance atoms store distance and speed instead of counter and rpm, in the same column
     * layout.
     */
    public static final String TABLE_NAME = "sensors_distance_data";

    public DistanceDataDao(DbConnector db) {
        super(db, TABLE_NAME);
    }


    private static final String INSERT_QUERY =
            "INSERT INTO sensors_distance_data( " +
                    DistanceSensorModel.sensorIdKey + ",measureIndex,timeRaw,duration,zoom,distance,distanceDelta,speed,speedDelta" +
                    ") VALUES (?,?,?,?,?,?,?,?,?)";

    /**
     * All non-null atoms are written in one transaction; a failure rolls back the whole array.
     */
    public final void insertAtoms(DistanceSensor entity, DistanceSensorAtom[] atoms) {
        long sensorId = ((ProjectItem) entity).getId();
        this.insertBatch(INSERT_QUERY, atoms, (st, atom) -> {
            st.setLong(1, sensorId);
            st.setLong(2, atom.index);
            st.setLong(3, atom.timeRaw);
            statementSetValue(st, 4,  Long.valueOf(atom.duration));
            // new atoms are always written at zoom level 19
            statementSetValue(st, 5,  Integer.valueOf(19));
            statementSetValue(st, 6, Long.valueOf(atom.distance));
            statementSetValue(st, 7, Long.valueOf(atom.distanceDelta));
            // Speed values are bound as Integer, unlike the Double rpm values in the other DAOs.
            statementSetValue(st, 8, Integer.valueOf(atom.speed));
            statementSetValue(st, 9, Integer.valueOf(atom.speedDelta));
        });
    }

    /**
     * Build WHERE fragment "sensor id=... AND zoom=...".
     */
    private static String distanceZoomCondition(DistanceSensor entity, int zoom) {
        return DistanceSensorModel.sensorIdKey + "=" + ((ProjectItem) entity).getId()
                + " AND zoom=" + zoom;
    }

    /**
     * Rows are appended to the caller's list in the order the SQL returns them.
     */
    private void loadAtomsBySql(final DistanceAtomList data, final String sql) {
        execute(cnt -> {
                Statement st = cnt.createStatement();
                ResultSet rs = st.executeQuery(sql);
                while (rs.next()) {
                    DistanceSensorModel item = new DistanceSensorModel();
                    item.read(rs);
                    data.add(item.getSensor());
                }

        });
    }


    /**
     * Load a page of data atoms for a given distance record at a specific zoom level.
     *
     * @param entity  the distance record
     * @param zoom    target zoom
     * @param index   starting row offset
     * @param limit   maximum rows
     * @return atom list ordered by timeRaw
     */
    private DistanceAtomList loadAtomsPage(DistanceSensor entity, int zoom, int index, int limit) {
        // Offset and limit follow LIMIT offset, count: index 100 and limit 25 returns rows 101 to
        // 125.
        String cond = DistanceSensorModel.sensorIdKey + "=" + ((ProjectItem) entity).getId() + " AND zoom=" + zoom;
        DistanceAtomList data = new DistanceAtomList();
        loadAtomsBySql(data,
                " SELECT * " +
                " FROM "+ TABLE_NAME +
                " WHERE "+cond + " ORDER BY timeRaw LIMIT "+ index + ", " + limit);
        return data;
    }


    // -------------------------------------------------------------------------
    // Navigation helpers
    // -------------------------------------------------------------------------

    private DistanceSensorAtom findAtom(long dataId) {
        String sql = " SELECT * FROM sensors_distance_data" +
                " WHERE " + DistanceSensorModel.dataIdKey + "=" + dataId +
                " LIMIT 1";

        DistanceSensorModel distanceSensorModel = new DistanceSensorModel();
        if (!fill(distanceSensorModel, sql)){
            return null;
        }
        return distanceSensorModel.getSensor();
    }


    // -------------------------------------------------------------------------
    // Single-point lookup helpers
    // -------------------------------------------------------------------------

    /**
     * Find the data atom whose span [timeRaw, timeRaw+duration) contains
     * the given time.  Returns null if not found.
     *
     * @param record the distance record
     * @param time   time value compared with timeRaw
     */
    private DistanceSensorAtom findAtomAt(DistanceSensor record, long time) {
        // No zoom filter is used here, so a matching atom from any zoom level can be returned.
        String sql = " SELECT *  FROM " + getTableName() +
                " WHERE  " + DistanceSensorModel.sensorIdKey + " = " + ((ProjectItem) record).getId() +
                " AND timeRaw<=" + time +
                " AND " + time + "<(timeRaw+duration)" +
                " LIMIT 1";

        // Null is returned when no atom's half-open span contains the time.
        DistanceSensorModel distanceSensorModel = new DistanceSensorModel();
        if (!fill(distanceSensorModel, sql)) {
            return null;
        }
        return distanceSensorModel.getSensor();
    }

}

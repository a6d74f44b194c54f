package com.dradara.sensor.db;

import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.WheelSensor;

import com.dradara.sensor.list.WheelAtomList;
import com.dradara.desktop.model.WheelSensorModel;
import com.dradara.sdk.data.WheelSensorAtom;

import java.sql.ResultSet;
import java.sql.Statement;

import org.cydebex.core.db.DbConnector;

/**
 * DB access for wheel sensor data records in the sensors_wheel_data table.
 * Provides paginated loading and batch saving of WheelSensorAtom arrays for wheel sensor records.
 */
public final class WheelSensorDao extends SensorDataDao {

    /**
     * Atom rows for one wheel sensor record; rows are keyed to the record by the sensor id column
     * and split by zoom level.
     */
    public static final String TABLE_NAME = "sensors_wheel_data";

    public WheelSensorDao(DbConnector db) {
        super(db, TABLE_NAME);
    }


    private static final String INSERT_QUERY =
            "INSERT INTO sensors_wheel_data( " +
                    WheelSensorModel.sensorIdKey + ",measureIndex,timeRaw,duration,zoom,counter,counterDelta,rpm,rpmDelta" +
                    ") VALUES (?,?,?,?,?,?,?,?,?)";

    /**
     * Writes every non-null atom in one transaction via insertBatch; a null or empty array does
     * nothing, and one failing row rolls back the whole call.
     */
    public final void insertAtoms(WheelSensor entity, WheelSensorAtom[] atoms) {
        // The id is read once outside the binder so every row in the batch carries the same sensor
        // id.
        final long sensorId = ((ProjectItem) entity).getId();
        insertBatch(INSERT_QUERY, atoms, (st, atom) -> {
            st.setLong(1, sensorId);
            st.setLong(2, atom.index);
            st.setLong(3, atom.timeRaw);
            statementSetValue(st, 4, Long.valueOf(atom.duration));
            // new atoms are always written at zoom level 19
            statementSetValue(st, 5, Integer.valueOf(19));
            statementSetValue(st, 6, Long.valueOf(atom.counter));
            statementSetValue(st, 7, Long.valueOf(atom.counterDelta));
            statementSetValue(st, 8, Double.valueOf(atom.rpm));
            statementSetValue(st, 9, Double.valueOf(atom.rpmDelta));

        });
    }

    /**
     * Find a single data atom by its database ID.
     */
    private WheelSensorAtom findAtom(long dataId) {
        // The id is a long concatenated into the SQL, so only digits and an optional sign reach
        // the query text.
        String sql = " SELECT * FROM sensors_wheel_data" +
                " WHERE " + WheelSensorModel.dataIdKey + "=" + dataId +
                " LIMIT 1";

        WheelSensorModel wnsData = new WheelSensorModel();
        if (!fill(wnsData, sql)){
            return null;
        }
        // Null is returned only when fill finds no row; callers must handle both cases.
        return wnsData.getSensor();
    }

    /**
     * Load paginated data atoms for a given wheel sensor record at a specific zoom level.
     *
     * @param wnsRecord the wheel sensor record
     * @param zoom      target zoom level
     * @param first     starting row offset
     * @param limit     maximum rows to return
     * @return wheel sensor atom list ordered by timeRaw
     */
    private WheelAtomList loadAtoms(WheelSensor wnsRecord, int zoom, int first, int limit) {
        WheelAtomList list = new WheelAtomList();

        // LIMIT offset, count: for example first 40 and limit 20 returns rows 41 to 60 in timeRaw
        // order.
        String sql = " SELECT * FROM sensors_wheel_data" +
                " WHERE " + WheelSensorModel.sensorIdKey + "=" + ((ProjectItem) wnsRecord).getId() +
                " AND zoom=" + zoom +
                " ORDER BY timeRaw LIMIT " + first + ", " + limit;

        // Rows are appended in query order, so the list keeps ascending timeRaw order.
        execute(cnt ->  {
            Statement st = cnt.createStatement();
            ResultSet rs = st.executeQuery(sql);
            while (rs.next()) {
                WheelSensorModel item = new WheelSensorModel();
                item.read(rs);
                list.add(item.getSensor());
            }
        });
        return list;
    }

}

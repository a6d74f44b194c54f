package com.dradara.sensor.db;

import com.dradara.sdk.data.SpeedSensorAtom;
import com.dradara.sensor.list.SpeedAtomList;
import com.dradara.desktop.model.SpeedSensorModel;
import com.dradara.sensor.SpeedSensor;

import java.sql.ResultSet;

import org.cydebex.core.db.DbConnector;

/**
 * Data-row store for speed sensors; every row carries the sensor id, a measure index, a raw start
 * time, a duration and a zoom level.
 */
public class SpeedSensorDataDb extends SensorAtomDb {

    public static final String TABLE_NAME = "sensors_speed_data";

    public SpeedSensorDataDb(DbConnector db) {
        super(db, TABLE_NAME);
    }

    /**
     * Placeholder order matters: 1 sensor id, 2 measureIndex, 3 timeRaw, 4 duration, 5 zoom, 6
     * speed, 7 speedDelta, matching the binder below.
     */
    private static final String INSERT_SQL =
            "INSERT INTO " + TABLE_NAME + "( " + SpeedSensorModel.sensorIdKey + ",measureIndex,timeRaw,duration,zoom,speed,"
                    + "speedDelta) VALUES (?,?,?,?,?,?,?)";

    /**
     * Добавить в базу записи с данными сенсора скорости.
     *
     * @param sensor
     *         - сенсор скорости.
     * @param atoms
     *         - данные.
     */
    public final void insertAtoms(SpeedSensor sensor, SpeedSensorAtom[] atoms) {
        // Read once outside the lambda so every atom in the batch is bound to the same sensor id.
        final long sensorId = sensor.getId();
        this.batchInsert(INSERT_SQL, atoms, (statement, speedSensorAtom) -> {
            statement.setLong(1, sensorId);
            statement.setLong(2, speedSensorAtom.index);
            statement.setLong(3, speedSensorAtom.timeRaw);
            statementSetValue(statement, 4, speedSensorAtom.duration);
            // fixed zoom level for inserted atoms
            statementSetValue(statement, 5, 19);
            statementSetValue(statement, 6, speedSensorAtom.speed);
            statementSetValue(statement, 7, speedSensorAtom.speedDelta);

        });
    }

    /**
     * Builds the id-and-zoom filter; both values are numeric and concatenated straight into the
     * SQL text.
     */
    private static String zoomCondition(SpeedSensor sensor, int zoom) {
        return SpeedSensorModel.sensorIdKey + "=" + sensor.getId() + " AND zoom=" + zoom;
    }

    /**
     * Appends to the given buffer instead of replacing it; with no matching rows the buffer is
     * left unchanged.
     */
    private void loadAtoms(SpeedAtomList buffer, String sql) {
        this.execute(db -> {
            ResultSet rs = db.createStatement().executeQuery(sql);
            while (rs.next()) {
                SpeedSensorModel row;
                (row = new SpeedSensorModel()).read(rs);
                buffer.add(row.getSensor());
            }
        });
    }

    /**
     * Данные датчика скорости.
     *
     * @param sensor
     *         - датчик скорости, для которого загружаются данные.
     * @param zoom
     *         - уровень зума.
     * @param start
     *         - номер атома данных, начиная с которого нужно вернуть результат.
     * @param num
     *         - кол-во атомов данных (для пагинации).
     * @return коллекция данных.
     */
    public final SpeedAtomList getAtoms(SpeedSensor sensor, int zoom, int start, int num) {
        SpeedAtomList collection = new SpeedAtomList();

        // LIMIT start, num skips start rows and then returns up to num rows, so start=40, num=20
        // gives rows 41 to 60 in timeRaw order.
        String sql = " SELECT * "
                + " FROM " + TABLE_NAME
                + " WHERE " + zoomCondition(sensor, zoom)
                + " ORDER BY timeRaw LIMIT " + start + ", " + num;

        this.loadAtoms(collection, sql);
        return collection;
    }

    /**
     * Данные датчика скорости.
     *
     * @param atomId
     *         - идентификатор записи данных.
     * @return данные.
     */
    public final SpeedSensorAtom getAtomById(long atomId) {
        // The data id is unique across sensors, so the row found is the one its sensor listed.
        String sql = " SELECT * FROM " + TABLE_NAME + " WHERE " + SpeedSensorModel.dataIdKey + "=" + atomId + " LIMIT 1";

        SpeedSensorModel row = new SpeedSensorModel();
        // Returns null when no row matches.
        return this.fill(row, sql) ? row.getSensor() : null;
    }

    /**
     * Finds the atom whose interval [timeRaw, timeRaw+duration) covers the given time; for
     * example, timeRaw=1000 and duration=50 matches times 1000 to 1049 but not 1050.
     */
    private SpeedSensorAtom getAtomAt(SpeedSensor sensor, long time) {
        String sql = " SELECT * "
                + " FROM " + getTableName()
                + " WHERE  "
                + SpeedSensorModel.sensorIdKey + " = " + sensor.getId()
                + " AND timeRaw<=" + time
                + " AND " + time + "<(timeRaw+duration)"
                + " LIMIT 1";
        SpeedSensorModel row = new SpeedSensorModel();
        return this.fill(row, sql) ? row.getSensor() : null;
    }
}

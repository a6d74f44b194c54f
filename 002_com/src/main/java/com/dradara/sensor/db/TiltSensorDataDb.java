package com.dradara.sensor.db;

import com.dradara.sdk.data.TiltSensorAtom;
import com.dradara.sensor.list.TiltAtomList;
import com.dradara.desktop.model.TiltSensorModel;
import com.dradara.sensor.TiltSensor;

import java.sql.ResultSet;

import org.cydebex.core.db.DbConnector;

/**
 * Data-row store for tilt sensors, holding values on two axes together with their deltas.
 */
public class TiltSensorDataDb extends SensorAtomDb {

    public static final String TABLE_NAME = "sensors_tilt_data";

    public TiltSensorDataDb(DbConnector db) {
        super(db, TABLE_NAME);
    }

    /**
     * Nine placeholders: sensor id, measureIndex, timeRaw, duration, zoom, tiltX, tiltY,
     * tiltXDelta, tiltYDelta; the binder must keep this order.
     */
    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + "( " + TiltSensorModel.sensorIdKey + ",measureIndex,timeRaw,duration,zoom,"
            + "tiltX,tiltY,"
            + "tiltXDelta,tiltYDelta"
            + ") VALUES (?,?,?,?,?,?,?,?,?)";

    /**
     * Добавить в базу записи с данными сенсора наклона.
     *
     * @param sensor
     *         - сенсор наклона.
     * @param atoms
     *         - данные.
     */
    public final void insertAtoms(TiltSensor sensor, TiltSensorAtom[] atoms) {
        // Captured once so every atom in the batch shares this sensor id.
        long sensorId = sensor.getId();
        this.batchInsert(INSERT_SQL, atoms, (statement, tiltSensorAtom) -> {
            statement.setLong(1, sensorId);
            statement.setLong(2, tiltSensorAtom.index);
            statement.setLong(3, tiltSensorAtom.timeRaw);
            statementSetValue(statement, 4, tiltSensorAtom.duration);
            // fixed zoom level for inserted atoms
            statementSetValue(statement, 5, 19);
            statementSetValue(statement, 6, tiltSensorAtom.tiltX);
            statementSetValue(statement, 7, tiltSensorAtom.tiltY);
            statementSetValue(statement, 8, tiltSensorAtom.tiltXDelta);
            statementSetValue(statement, 9, tiltSensorAtom.tiltYDelta);

        });
    }

    /**
     * Данные датчика наклона.
     *
     * @param sensor
     *         - датчик наклона, для которого загружаются данные.
     * @param zoom
     *         - уровень зума.
     * @param start
     *         - номер атома данных, начиная с которого нужно вернуть результат.
     * @param num
     *         - кол-во атомов данных (для пагинации).
     * @return коллекция данных.
     */
    public final TiltAtomList getAtoms(TiltSensor sensor, int zoom, int start, int num) {
        TiltAtomList collection = new TiltAtomList();

        // LIMIT start, num skips start rows, then returns up to num rows in timeRaw order.
        String sql = " SELECT * FROM " + TABLE_NAME
                + " WHERE " + zoomFilter(sensor, zoom)
                + " ORDER BY timeRaw LIMIT " + start + ", " + num;

        // An empty result leaves the returned list empty rather than null.
        this.execute(connection -> {
            ResultSet resultSet = connection.createStatement().executeQuery(sql);
            while (resultSet.next()) {
                TiltSensorModel row = new TiltSensorModel();
                row.read(resultSet);
                collection.add(row.getSensor());
            }

        });
        return collection;
    }

    /**
     * Данные датчика наклона.
     *
     * @param atomId
     *         - идентификатор записи данных.
     * @return данные.
     */
    public final TiltSensorAtom getAtomById(long atomId) {
        // The data id is unique across sensors, so the row found is the one its sensor listed.
        String sql = " SELECT * FROM " + TABLE_NAME + " WHERE " + TiltSensorModel.dataIdKey + "=" + atomId + " LIMIT 1";

        TiltSensorModel row = new TiltSensorModel();
        return this.fill(row, sql) ? row.getSensor() : null;
    }
}

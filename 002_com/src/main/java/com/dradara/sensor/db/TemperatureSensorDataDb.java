package com.dradara.sensor.db;

import com.dradara.sdk.data.TemperatureSensorAtom;
import com.dradara.sensor.list.TemperatureAtomList;
import com.dradara.desktop.model.TemperatureSensorModel;
import com.dradara.sensor.TemperatureSensor;

import java.sql.ResultSet;

import org.cydebex.core.db.DbConnector;

/**
 * Data-row store for temperature sensors, with the same row layout as the speed store but holding
 * temperature and temperatureDelta values.
 */
public class TemperatureSensorDataDb extends SensorAtomDb {

    public static final String TABLE_NAME = "sensors_temperature_data";

    public TemperatureSensorDataDb(DbConnector db) {
        super(db, TABLE_NAME);
    }

    /**
     * Placeholder order: 1 sensor id, 2 measureIndex, 3 timeRaw, 4 duration, 5 zoom, 6
     * temperature, 7 temperatureDelta.
     */
    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME
            + "( " + TemperatureSensorModel.sensorIdKey + ",measureIndex,timeRaw,duration,zoom,temperature,"
            + "temperatureDelta) VALUES (?,?,?,?,?,?,?)";

    /**
     * Добавить в базу записи с данными температурного сенсора.
     *
     * @param sensor
     *         - температурный сенсор.
     * @param atoms
     *         - данные.
     */
    public final void insertAtoms(TemperatureSensor sensor, TemperatureSensorAtom[] atoms) {
        // Captured once so all atoms in the batch share this sensor id.
        long sensorId = sensor.getId();
        this.batchInsert(INSERT_SQL, atoms, (statement, a) -> {
            statement.setLong(1, sensorId);
            statement.setLong(2, a.index);
            statement.setLong(3, a.timeRaw);
            statementSetValue(statement, 4, a.duration);
            // fixed zoom level for inserted atoms
            statementSetValue(statement, 5, 19);
            statementSetValue(statement, 6, a.temperature);
            statementSetValue(statement, 7, a.temperatureDelta);

        });
    }

    /**
     * Данные температурного сенсора.
     *
     * @param sensor
     *         - температурный сенсор, для которого загружаются данные.
     * @param zoom
     *         - уровень зума.
     * @param start
     *         - номер атома данных, начиная с которого нужно вернуть результат.
     * @param num
     *         - кол-во атомов данных (для пагинации).
     * @return коллекция данных.
     */
    public final TemperatureAtomList getAtoms(TemperatureSensor sensor, int zoom, int start, int num) {
        TemperatureAtomList collection = new TemperatureAtomList();
        // Paged read in timeRaw order; start is the number of rows to skip and num is the page
        // size.
        String sql = " SELECT * FROM " + TABLE_NAME
                + " WHERE " + zoomFilter(sensor, zoom)
                + " ORDER BY timeRaw LIMIT " + start + ", " + num;

        // Rows are read into the returned collection; an empty result gives an empty list, never
        // null.
        this.execute(db -> {
            ResultSet rs = db.createStatement().executeQuery(sql);
            while (rs.next()) {
                TemperatureSensorModel row = new TemperatureSensorModel();
                row.read(rs);
                collection.add(row.getSensor());
            }

        });
        return collection;
    }

    /**
     * Данные температурного сенсора.
     *
     * @param atomId
     *         - идентификатор записи данных.
     * @return данные.
     */
    public final TemperatureSensorAtom getAtomById(long atomId) {
        // The data id is unique across sensors, so the row found is the one its sensor listed.
        String sql = " SELECT * FROM " + TABLE_NAME + " WHERE " + TemperatureSensorModel.dataIdKey + "=" + atomId + " LIMIT 1";

        TemperatureSensorModel row = new TemperatureSensorModel();
        return this.fill(row, sql) ? row.getSensor() : null;
    }
}

package com.dradara.sensor.db;

import com.dradara.project.model.BaseSource;
import com.dradara.project.model.DataRecord;
import com.dradara.project.model.Identifiable;
import com.dradara.project.model.SpeedSensorSource;
import com.dradara.desktop.model.Sensor;
import com.dradara.desktop.model.SpeedMaxSourceModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.cydebex.core.db.DbConnector;

/**
 * Table of per-sensor speed metadata; the atoms themselves live in the companion SpeedDataTable.
 */
public final class SpeedSensorTable extends TableProvider {

    public static final String TABLE_NAME = "sensors_speed";

    private SpeedDataTable speedDataTable;

    /**
     * Lazily creates the companion data table on first use and reuses it afterwards. Nothing here
     * synchronises this, so concurrent first calls may each build their own instance.
     */
    public final SpeedDataTable nullRow() {
        if (speedDataTable != null) {
            return speedDataTable;
        }
        speedDataTable = new SpeedDataTable(getDbConnector());
        return speedDataTable;
    }

    public SpeedSensorTable(DbConnector dbconnector) {
        super(dbconnector, TABLE_NAME);
    }

    /**
     * Inserts the metadata row for this sensor. A null speed is stored as zero.
     */
    private void insertSpeedMax(Connection connection, SpeedSensorSource sensor) throws SQLException {
        PreparedStatement st5 = connection.prepareStatement("INSERT INTO " + tableName() +
                "(" + Sensor.sensorIdKey + ",speedMax) VALUES (?,?) "
        );
        statementSetValue(st5, 1, ((Identifiable) sensor).getId());
        TableProvider.statementSetValue(st5, 2, sensor.getSpeed().getZeroIfNull());
        st5.execute();
    }

    /**
     * Updates speedMax for the row matched by sensor id; if no row has that id, nothing changes.
     */
    private static void updateSpeedMax(Connection connection, SpeedSensorSource model) throws SQLException {
        PreparedStatement st5 = connection.prepareStatement(" UPDATE " + TABLE_NAME + " SET "
                + " speedMax=?"
                + " WHERE " + Sensor.sensorIdKey + "=?"
        );
        statementSetValue(st5, 1, model.getSpeed().getZeroIfNull());
        st5.setLong(2, ((Identifiable) model).getId());
        st5.execute();
    }

    /**
     * Deletes the sensor row first and then its atoms, so every row that belongs to this sensor
     * goes with it.
     */
    @Override
    public final void delete(Sensor sensor) {
        super.delete(sensor);
        nullRow().deleteAtom(sensor);
    }

    private static SpeedMaxSourceModel newSpeedRecord() {
        return new SpeedMaxSourceModel();
    }

    private static SpeedSensorSource createSensor(BaseSource source) {
        return new SpeedSensorSource(source);
    }

    @Override
    protected final Sensor createMeta() {
        return newSpeedRecord();
    }

    @Override
    public final void insert(Connection connection, DataRecord record) throws SQLException {
        insertSpeedMax(connection, (SpeedSensorSource) record);
    }

    @Override
    public final void update(Connection connection, DataRecord record) throws SQLException {
        updateSpeedMax(connection, (SpeedSensorSource) record);
    }

    @Override
    public final DataRecord createRow(BaseSource source) {
        return createSensor(source);
    }
}

/*
 * Maps speed sensors to the sensors_speed table, which holds a speedMax value per sensor, and ties
 * each sensor to its data rows in SpeedDataTable. insert and update take an open connection and a
 * record, cast it to SpeedSensor and write or rewrite only the speedMax column. delete removes the
 * sensor through the parent class and then its data rows.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.SpeedSensor;

import com.dradara.desktop.model.Sensor;
import com.dradara.desktop.model.SpeedMaxSourceModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.cydebex.core.db.DbConnector;

public final class SpeedSensorTable extends TableProvider {

    public static final String TABLE_NAME = "sensors_speed";

    private SpeedDataTable speedDataTable;

    /**
     * Creates the data table on the first call, with this table's connector, and returns that same
     * instance on every later call.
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

    private void insertSpeedMax(Connection connection, SpeedSensor sensor) throws SQLException {
        PreparedStatement st5 = connection.prepareStatement("INSERT INTO " + getTableName() +
                "(" + Sensor.sensorIdKey + ",speedMax) VALUES (?,?) "
        );
        // Binds the sensor id, then the value from getZeroIfNull, in the order of the two
        // placeholders.
        statementSetValue(st5, 1, ((ProjectItem) sensor).getId());
        TableProvider.statementSetValue(st5, 2, sensor.getSpeedMax().getZeroIfNull());
        st5.execute();
    }

    /**
     * Rewrites speedMax for the row whose sensor id matches; if no row has that id the UPDATE
     * changes nothing and raises no error.
     */
    private static void updateSpeedMax(Connection connection, SpeedSensor model) throws SQLException {
        PreparedStatement st5 = connection.prepareStatement(" UPDATE " + TABLE_NAME + " SET "
                + " speedMax=?"
                + " WHERE " + Sensor.sensorIdKey + "=?"
        );
        statementSetValue(st5, 1, model.getSpeedMax().getZeroIfNull());
        st5.setLong(2, ((ProjectItem) model).getId());
        st5.execute();
    }

    @Override
    public final void delete(Sensor sensor) {
        // The sensor row goes first, then nullRow() supplies the data table whose deleteByLocalId
        // removes the sensor's data rows.
        super.delete(sensor);
        nullRow().deleteByLocalId(sensor);
    }

    private static SpeedMaxSourceModel newSpeedRecord() {
        return new SpeedMaxSourceModel();
    }

    private static SpeedSensor createSensor(SourceNode source) {
        return new SpeedSensor(source);
    }

    @Override
    protected final com.dradara.project.model.Sensor createMeta() {
        return newSpeedRecord();
    }

    @Override
    public final void insert(Connection connection, com.dradara.sensor.Sensor record) throws SQLException {
        // The cast throws ClassCastException for a record that is not a SpeedSensor.
        insertSpeedMax(connection, (SpeedSensor) record);
    }

    @Override
    public final void update(Connection connection, com.dradara.sensor.Sensor record) throws SQLException {
        updateSpeedMax(connection, (SpeedSensor) record);
    }

    @Override
    public final com.dradara.sensor.Sensor createRow(SourceNode source) {
        return createSensor(source);
    }
}

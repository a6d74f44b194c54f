/*
 * Stores speed sensors. Removing the base sensor record is left to SensorProvider, while this
 * class writes the per-sensor speedMax column keyed by the sensor id. Measurement rows are reached
 * through a SpeedSensorDataDb that is created on first use and shares this provider's connector.
 * The insert and update overrides run on the Connection the caller passes in and cast the sensor
 * to SpeedSensor. Deleting a sensor removes the base record first and then its data rows.
 */
package com.dradara.sensor.db;

import com.dradara.desktop.model.SpeedMaxSourceModel;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.SpeedSensor;
import com.dradara.sensor.Sensor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.cydebex.core.db.DbConnector;

public class SpeedSensorDb extends SensorProvider {

    public static final String TABLE_NAME = "sensors_speed";

    public SpeedSensorDb(DbConnector db) {
        super(db, TABLE_NAME);
    }

    private SpeedSensorDataDb speedSensorDataDb;

    /**
     * Creates the data accessor on the first call and returns that same instance on later calls.
     */
    public SpeedSensorDataDb getSpeedSensorDataDb() {
        if (speedSensorDataDb != null) {
            return speedSensorDataDb;
        }
        return speedSensorDataDb = new SpeedSensorDataDb(getDbConnector());
    }

    private void insertSpeedMax(Connection db, SpeedSensor sensor) throws SQLException {
        String sql = "INSERT INTO " + getTableName() + "(" + com.dradara.project.model.Sensor.idColumn + ",speedMax) VALUES (?,?) ";
        PreparedStatement ps = db.prepareStatement(sql);

        statementSetValue(ps, 1, sensor.getId());
        // The value goes through getZeroIfNull here and in updateSpeedMax, so insert and update
        // write speedMax the same way.
        statementSetValue(ps, 2, sensor.getSpeedMax().getZeroIfNull());
        ps.execute();
    }

    private static void updateSpeedMax(Connection db, SpeedSensor sensor) throws SQLException {
        String sql = " UPDATE sensors_speed SET "
                + " speedMax=? WHERE " + com.dradara.project.model.Sensor.idColumn + "=?";
        PreparedStatement ps = db.prepareStatement(sql);

        statementSetValue(ps, 1, sensor.getSpeedMax().getZeroIfNull());
        ps.setLong(2, sensor.getId());
        ps.execute();
    }

    @Override
    public final void delete(com.dradara.project.model.Sensor o) {
        // The parent delete runs first, and the data rows are then removed by deleteByMeasure for
        // the same sensor object.
        super.delete(o);
        getSpeedSensorDataDb().deleteByMeasure(o);
    }

    @Override
    protected final com.dradara.project.model.Sensor createAtom() {
        return new SpeedMaxSourceModel();
    }

    @Override
    public final void update(Connection db, Sensor o) throws SQLException {
        // The cast throws ClassCastException if the Sensor passed in is not a SpeedSensor; insert
        // below has the same precondition.
        updateSpeedMax(db, (SpeedSensor) o);
    }

    @Override
    public final void insert(Connection db, Sensor o) throws SQLException {
        insertSpeedMax(db, (SpeedSensor) o);
    }

    @Override
    public final Sensor createSensor(SourceNode sourceNode) {
        return new SpeedSensor(sourceNode);
    }
}

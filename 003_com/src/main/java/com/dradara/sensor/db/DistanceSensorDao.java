/*
 * Maps distance sensors to their table for the base SensorProvider. It builds sensor objects and
 * model rows, and writes the distance and speedMax columns on insert and update. On delete it also
 * clears the sample rows through a lazily created DistanceSensorDataDb that uses this DAO's
 * connector.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.SourceNode;

import com.dradara.desktop.model.DistanceSensor;
import com.dradara.desktop.model.Sensor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.cydebex.core.db.DbConnector;

/**
 * Persists distance sensor rows in sensors_distance; the per-sample rows live in the table handled
 * by DistanceSensorDataDb.
 */
public final class DistanceSensorDao extends SensorProvider {

    public static final String TABLE_NAME = "sensors_distance";

    public DistanceSensorDao(DbConnector dbConnector) {
        super(dbConnector, TABLE_NAME);
    }

    /**
     * Data DAO cache; stays null until getDistanceSensorDataDb first runs.
     */
    private DistanceSensorDataDb dataDao;

    /**
     * Builds the data DAO on the first call from this DAO's connector and returns that same
     * instance on every later call.
     */
    public final DistanceSensorDataDb getDistanceSensorDataDb() {
        if (dataDao != null) return dataDao;
        return dataDao = new DistanceSensorDataDb(getDbConnector());
    }


    @Override
    public final void delete(com.dradara.project.model.Sensor meta) {
        // The sensor row goes first through the base class, then deleteByMeasure removes the
        // samples tied to the same meta.
        super.delete(meta);
        getDistanceSensorDataDb().deleteByMeasure(meta);
    }

    @Override
    public final com.dradara.sensor.Sensor createSensor(SourceNode source) {
        // Wraps a source node in the sensor-package DistanceSensor, a different class from the
        // desktop.model DistanceSensor that createAtom returns.
        return new com.dradara.sensor.DistanceSensor(source);
    }

    private static com.dradara.sensor.DistanceSensor wrapRecord(SourceNode source) {
        return new com.dradara.sensor.DistanceSensor(source);
    }

    private void insertRow(Connection con, com.dradara.sensor.DistanceSensor record) throws SQLException {
        String sql = "INSERT INTO " + getTableName() + "(" +
                Sensor.sensorIdKey +
                ",distance,speedMax) VALUES (?,?,?) ";

        PreparedStatement ps = con.prepareStatement(sql);
        // Positions match the INSERT column list: 1 is the sensor id, 2 distance, 3 speedMax.
        statementSetValue(ps, 1, record.getId());
        statementSetValue(ps, 2, record.getDistance().getZeroIfNull());
        statementSetValue(ps, 3, record.getSpeedMax().getZeroIfNull());
        ps.execute();
    }

    private static void updateRow(Connection con, com.dradara.sensor.DistanceSensor record) throws SQLException {
        String sql = " UPDATE " + TABLE_NAME + " SET " +
                " distance=?" +
                ",speedMax=?" +
                " WHERE " + Sensor.sensorIdKey + "=?";
        PreparedStatement ps = con.prepareStatement(sql);
        statementSetValue(ps, 1, record.getDistance().getZeroIfNull());
        statementSetValue(ps, 2, record.getSpeedMax().getZeroIfNull());
        // The id is bound last because the WHERE placeholder comes after the two SET placeholders;
        // if no row has this id, nothing is changed.
        ps.setLong(3, record.getId());
        ps.execute();
    }

    @Override
    public final void update(Connection con, com.dradara.sensor.Sensor row) throws SQLException {
        // The cast throws ClassCastException for any row that is not a sensor-package
        // DistanceSensor; insert casts the same way.
        updateRow(con, (com.dradara.sensor.DistanceSensor) row);
    }

    @Override
    public final void insert(Connection con, com.dradara.sensor.Sensor row) throws SQLException {
        insertRow(con, (com.dradara.sensor.DistanceSensor) row);
    }

    private static DistanceSensor emptyEntity() {
        return new DistanceSensor();
    }

    @Override
    protected final com.dradara.project.model.Sensor createAtom() {
        return new DistanceSensor();
    }

}

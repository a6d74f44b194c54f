package com.dradara.sensor.db;

import com.dradara.sensor.DistanceSensor;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.SourceNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.cydebex.core.db.DbConnector;

/**
 * Distance sensor provider; keeps distance and speedMax per sensor in its own table and owns the store of
 * its data rows.
 */
public class DistanceSensorDb extends SensorProvider {

    public static final String TABLE_NAME = "sensors_distance";

    public DistanceSensorDb(DbConnector db) {
        super(db, TABLE_NAME);
    }

    private DistanceSensorDataDb distanceSensorDataDb;

    public DistanceSensorDataDb getDistanceSensorDataDb() {
        if (distanceSensorDataDb != null) {
            return distanceSensorDataDb;
        }
        return distanceSensorDataDb = new DistanceSensorDataDb(getDbConnector());
    }

    @Override
    public final void insert(Connection db, Sensor o) throws SQLException {
        DistanceSensor sensor = (DistanceSensor) o;
        PreparedStatement ps = db.prepareStatement("INSERT INTO " + TABLE_NAME + "("
                + com.dradara.project.model.Sensor.idColumn + ",distance,speedMax) VALUES (?,?,?) ");
        statementSetValue(ps, 1, sensor.getId());
        statementSetValue(ps, 2, sensor.getDistance().getZeroIfNull());
        statementSetValue(ps, 3, sensor.getSpeedMax().getZeroIfNull());
        ps.execute();
    }

    @Override
    public final void update(Connection db, Sensor o) throws SQLException {
        DistanceSensor sensor = (DistanceSensor) o;
        PreparedStatement ps = db.prepareStatement(" UPDATE " + TABLE_NAME + " SET distance=?,speedMax=? WHERE "
                + com.dradara.project.model.Sensor.idColumn + "=?");
        statementSetValue(ps, 1, sensor.getDistance().getZeroIfNull());
        statementSetValue(ps, 2, sensor.getSpeedMax().getZeroIfNull());
        ps.setLong(3, sensor.getId());
        ps.execute();
    }

    @Override
    public final void delete(com.dradara.project.model.Sensor o) {
        super.delete(o);
        getDistanceSensorDataDb().deleteByMeasure(o);
    }

    @Override
    protected final com.dradara.project.model.Sensor createAtom() {
        return new com.dradara.desktop.model.DistanceSensor();
    }

    @Override
    public final Sensor createSensor(SourceNode sourceNode) {
        return new DistanceSensor(sourceNode);
    }
}

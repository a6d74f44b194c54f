package com.dradara.sensor.db;

import com.dradara.desktop.model.ElevationSlope;
import com.dradara.sensor.SlopeSensor;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.SourceNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.cydebex.core.db.DbConnector;

/**
 * Slope sensor provider; keeps eleUp and eleDown per sensor in its own table and owns the store of
 * its data rows.
 */
public class SlopeSensorDb extends SensorProvider {

    public static final String TABLE_NAME = "sensors_slope";

    public SlopeSensorDb(DbConnector db) {
        super(db, TABLE_NAME);
    }

    private SlopeDataDbProvider slopeSensorDataDb;

    public SlopeDataDbProvider getSlopeSensorDataDb() {
        if (slopeSensorDataDb != null) {
            return slopeSensorDataDb;
        }
        return slopeSensorDataDb = new SlopeDataDbProvider(getDbConnector());
    }

    @Override
    public final void insert(Connection db, Sensor o) throws SQLException {
        SlopeSensor sensor = (SlopeSensor) o;
        PreparedStatement ps = db.prepareStatement("INSERT INTO " + TABLE_NAME + "("
                + com.dradara.project.model.Sensor.idColumn + ",eleUp,eleDown) VALUES (?,?,?) ");
        statementSetValue(ps, 1, sensor.getId());
        statementSetValue(ps, 2, sensor.getEleUp().getZeroIfNull());
        statementSetValue(ps, 3, sensor.getEleDown().getZeroIfNull());
        ps.execute();
    }

    @Override
    public final void update(Connection db, Sensor o) throws SQLException {
        SlopeSensor sensor = (SlopeSensor) o;
        PreparedStatement ps = db.prepareStatement(" UPDATE " + TABLE_NAME + " SET eleUp=?,eleDown=? WHERE "
                + com.dradara.project.model.Sensor.idColumn + "=?");
        statementSetValue(ps, 1, sensor.getEleUp().getZeroIfNull());
        statementSetValue(ps, 2, sensor.getEleDown().getZeroIfNull());
        ps.setLong(3, sensor.getId());
        ps.execute();
    }

    @Override
    public final void delete(com.dradara.project.model.Sensor o) {
        super.delete(o);
        getSlopeSensorDataDb().deleteByMeasure(o);
    }

    @Override
    protected final com.dradara.project.model.Sensor createAtom() {
        return new ElevationSlope();
    }

    @Override
    public final Sensor createSensor(SourceNode sourceNode) {
        return new SlopeSensor(sourceNode);
    }
}

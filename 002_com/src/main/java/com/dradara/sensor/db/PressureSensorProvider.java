/*
 * Handles pressure sensors stored in sensors_pressure and creates the pressure sensor and model
 * objects. On delete it clears the sensor row through the base class, then its measurement rows
 * through a PressureSensorDataProvider that is built on first use over the same connector and then
 * reused.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.PressureSensor;
import com.dradara.sensor.SourceNode;

import org.cydebex.core.db.DbConnector;

public class PressureSensorProvider extends SensorProvider<PressureSensor, com.dradara.desktop.model.PressureSensor> {

    public static final String TABLE_NAME = "sensors_pressure";

    public PressureSensorProvider(DbConnector db) {
        super(db, TABLE_NAME);
    }

    private PressureSensorDataProvider pressureSensorDataDb;

    public PressureSensorDataProvider getPressureSensorDataDb() {
        if (pressureSensorDataDb != null) {
            return pressureSensorDataDb;
        }
        return pressureSensorDataDb = new PressureSensorDataProvider(getDbConnector());
    }

    @Override
    public final PressureSensor createSensor(SourceNode source) {
        return new PressureSensor(source);
    }

    @Override
    protected final com.dradara.desktop.model.PressureSensor createAtom() {
        return new com.dradara.desktop.model.PressureSensor();
    }

    @Override
    public final void delete(com.dradara.project.model.Sensor atom) {
        super.delete(atom);
        getPressureSensorDataDb().deleteByMeasure(atom);
    }
}

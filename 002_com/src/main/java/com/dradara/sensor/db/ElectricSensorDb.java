package com.dradara.sensor.db;

import com.dradara.sensor.ElectricSensor;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.SourceNode;

import org.cydebex.core.db.DbConnector;

/**
 * Electric sensor provider that owns the store holding this sensor type's data rows.
 */
public class ElectricSensorDb extends SensorProvider {

    public static final String TABLE_NAME = "sensors_electric";

    public ElectricSensorDb(DbConnector db) {
        super(db, TABLE_NAME);
    }

    private ElectricDataDb electricSensorDataDb;

    public ElectricDataDb getElectricSensorDataDb() {
        if (electricSensorDataDb != null) {
            return electricSensorDataDb;
        }
        return electricSensorDataDb = new ElectricDataDb(getDbConnector());
    }

    @Override
    public final void delete(com.dradara.project.model.Sensor o) {
        super.delete(o);
        getElectricSensorDataDb().deleteByMeasure(o);
    }

    @Override
    protected final com.dradara.project.model.Sensor createAtom() {
        return new com.dradara.desktop.model.ElectricSensor();
    }

    @Override
    public final Sensor createSensor(SourceNode sourceNode) {
        return new ElectricSensor(sourceNode);
    }
}

package com.dradara.sensor.db;

import com.dradara.sensor.ElevationSensor;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.SourceNode;

import org.cydebex.core.db.DbConnector;

/**
 * Elevation sensor provider that owns the store holding this sensor type's data rows.
 */
public class ElevationSensorDb extends SensorProvider {

    public static final String TABLE_NAME = "sensors_elevation";

    public ElevationSensorDb(DbConnector db) {
        super(db, TABLE_NAME);
    }

    private ElevationDataDb elevationSensorDataDb;

    public ElevationDataDb getElevationSensorDataDb() {
        if (elevationSensorDataDb != null) {
            return elevationSensorDataDb;
        }
        return elevationSensorDataDb = new ElevationDataDb(getDbConnector());
    }

    @Override
    public final void delete(com.dradara.project.model.Sensor o) {
        super.delete(o);
        getElevationSensorDataDb().deleteByMeasure(o);
    }

    @Override
    protected final com.dradara.project.model.Sensor createAtom() {
        return new com.dradara.desktop.model.ElevationSensor();
    }

    @Override
    public final Sensor createSensor(SourceNode sourceNode) {
        return new ElevationSensor(sourceNode);
    }
}

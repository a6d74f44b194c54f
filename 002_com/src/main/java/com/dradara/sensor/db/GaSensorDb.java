package com.dradara.sensor.db;

import com.dradara.sensor.GaSensor;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.SourceNode;

import org.cydebex.core.db.DbConnector;

/**
 * Acceleration (ga) sensor provider that owns the store holding this sensor type's data rows.
 */
public class GaSensorDb extends SensorProvider {

    public static final String TABLE_NAME = "sensors_ga";

    public GaSensorDb(DbConnector db) {
        super(db, TABLE_NAME);
    }

    private GaDataDb gaSensorDataDb;

    public GaDataDb getGaSensorDataDb() {
        if (gaSensorDataDb != null) {
            return gaSensorDataDb;
        }
        return gaSensorDataDb = new GaDataDb(getDbConnector());
    }

    @Override
    public final void delete(com.dradara.project.model.Sensor o) {
        super.delete(o);
        getGaSensorDataDb().deleteByMeasure(o);
    }

    @Override
    protected final com.dradara.project.model.Sensor createAtom() {
        return new com.dradara.desktop.model.GaSensor();
    }

    @Override
    public final Sensor createSensor(SourceNode sourceNode) {
        return new GaSensor(sourceNode);
    }
}

/*
 * Handles meteo sensors stored in sensors_meteo and creates the meteo sensor and model objects. On
 * delete it removes the sensor row through the base class, then the measurement rows through a
 * MeteoSensorDataProvider that is built on first use over the same connector and then reused.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.MeteoSensor;
import com.dradara.sensor.SourceNode;

import org.cydebex.core.db.DbConnector;

public class MeteoSensorProvider extends SensorProvider<MeteoSensor, com.dradara.desktop.model.MeteoSensor> {

    public static final String TABLE_NAME = "sensors_meteo";

    public MeteoSensorProvider(DbConnector db) {
        super(db, TABLE_NAME);
    }

    private MeteoSensorDataProvider meteoSensorDataDb;

    public MeteoSensorDataProvider getMeteoSensorDataDb() {
        if (meteoSensorDataDb != null) {
            return meteoSensorDataDb;
        }
        return meteoSensorDataDb = new MeteoSensorDataProvider(getDbConnector());
    }

    @Override
    protected final com.dradara.desktop.model.MeteoSensor createAtom() {
        return new com.dradara.desktop.model.MeteoSensor();
    }

    @Override
    public final MeteoSensor createSensor(SourceNode source) {
        return new MeteoSensor(source);
    }

    @Override
    public final void delete(com.dradara.project.model.Sensor atom) {
        super.delete(atom);
        getMeteoSensorDataDb().deleteByMeasure(atom);
    }
}

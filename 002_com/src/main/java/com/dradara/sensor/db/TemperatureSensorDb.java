/*
 * Stores temperature sensors. SensorProvider handles the sensor record, and this class supplies
 * the TemperatureSourceModel row type and the TemperatureSensor domain object. It also reaches
 * measurement rows through a TemperatureSensorDataDb that is created on first use, so that
 * deleting a sensor can also delete its data.
 */
package com.dradara.sensor.db;

import com.dradara.desktop.model.TemperatureSourceModel;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.TemperatureSensor;
import com.dradara.sensor.Sensor;

import org.cydebex.core.db.DbConnector;

public class TemperatureSensorDb extends SensorProvider {

    public static final String TABLE_NAME = "sensors_temperature";

    public TemperatureSensorDb(DbConnector db) {
        super(db, TABLE_NAME);
    }

    private TemperatureSensorDataDb temperatureSensorDataDb;

    /**
     * Builds the data accessor once, on this provider's connector, and reuses it afterwards.
     */
    public TemperatureSensorDataDb getTemperatureSensorDataDb() {
        if (temperatureSensorDataDb != null) {
            return temperatureSensorDataDb;
        }
        return temperatureSensorDataDb = new TemperatureSensorDataDb(getDbConnector());
    }

    @Override
    public final void delete(com.dradara.project.model.Sensor o) {
        // The sensor record is deleted first, then every data row matched by deleteByMeasure for
        // this sensor.
        super.delete(o);
        getTemperatureSensorDataDb().deleteByMeasure(o);
    }

    @Override
    protected final com.dradara.project.model.Sensor createAtom() {
        return new TemperatureSourceModel();
    }

    @Override
    public final Sensor createSensor(SourceNode sourceNode) {
        return new TemperatureSensor(sourceNode);
    }
}

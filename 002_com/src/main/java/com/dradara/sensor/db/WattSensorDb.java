/*
 * Stores watt sensors. SensorProvider handles the sensor record, and this class supplies the
 * WattSourceModel row type and the WattSensor object. Readings are reached through a lazily
 * created WattSensorDataDb, which delete also clears.
 */
package com.dradara.sensor.db;

import com.dradara.desktop.model.WattSourceModel;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.WattSensor;
import com.dradara.sensor.Sensor;

import org.cydebex.core.db.DbConnector;

public class WattSensorDb extends SensorProvider {

    public static final String TABLE_NAME = "sensors_watt";

    public WattSensorDb(DbConnector db) {
        super(db, TABLE_NAME);
    }

    private WattSensorDataDb wattSensorDataDb;

    /**
     * Creates the data accessor on first use with this provider's connector and keeps it for later
     * calls.
     */
    public WattSensorDataDb getWattSensorDataDb() {
        if (wattSensorDataDb != null) {
            return wattSensorDataDb;
        }
        return wattSensorDataDb = new WattSensorDataDb(getDbConnector());
    }

    @Override
    public final void delete(com.dradara.project.model.Sensor o) {
        // Removes the sensor record, then its readings through deleteByMeasure.
        super.delete(o);
        getWattSensorDataDb().deleteByMeasure(o);
    }

    @Override
    protected final com.dradara.project.model.Sensor createAtom() {
        return new WattSourceModel();
    }

    @Override
    public final Sensor createSensor(SourceNode sourceNode) {
        return new WattSensor(sourceNode);
    }
}

/*
 * Stores tilt sensors. SensorProvider handles the sensor record, and this class supplies the
 * TiltSourceModel row type and the TiltSensor object. Measurement rows are reached through a
 * lazily created TiltSensorDataDb, and deleting a sensor also deletes them.
 */
package com.dradara.sensor.db;

import com.dradara.desktop.model.TiltSourceModel;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.TiltSensor;
import com.dradara.sensor.Sensor;

import org.cydebex.core.db.DbConnector;

public class TiltSensorDb extends SensorProvider {

    public static final String TABLE_NAME = "sensors_tilt";

    public TiltSensorDb(DbConnector db) {
        super(db, TABLE_NAME);
    }

    private TiltSensorDataDb tiltSensorDataDb;

    /**
     * Created on the first call with this provider's connector and cached in the field.
     */
    public TiltSensorDataDb getTiltSensorDataDb() {
        if (tiltSensorDataDb != null) {
            return tiltSensorDataDb;
        }
        return tiltSensorDataDb = new TiltSensorDataDb(getDbConnector());
    }

    @Override
    public final void delete(com.dradara.project.model.Sensor o) {
        // Base record first, then the sensor's data rows through deleteByMeasure.
        super.delete(o);
        getTiltSensorDataDb().deleteByMeasure(o);
    }

    @Override
    protected final com.dradara.project.model.Sensor createAtom() {
        return new TiltSourceModel();
    }

    @Override
    public final Sensor createSensor(SourceNode sourceNode) {
        return new TiltSensor(sourceNode);
    }
}

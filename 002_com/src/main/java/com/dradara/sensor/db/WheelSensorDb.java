/*
 * Manages wheel measurement rows in sensors_wheel through SensorProvider and owns a
 * WheelSensorDataDb, created on first use, for their sample rows. Deleting a measurement removes
 * its own row and then every sample row carrying its id. The factory overrides give the base class
 * WheelSourceModel records and WheelSensor objects.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.Sensor;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.WheelSensor;
import com.dradara.desktop.model.WheelSourceModel;

import org.cydebex.core.db.DbConnector;

public class WheelSensorDb extends SensorProvider {

    public static final String TABLE_NAME = "sensors_wheel";

    public WheelSensorDb(DbConnector dbConLib) {
        super(dbConLib, TABLE_NAME);
    }

    /**
     * Null until the first getWheelSensorDataDb call, which builds it on this provider's
     * connector; later calls return the same instance.
     */
    private WheelSensorDataDb wheelSensorDataDb;

    public WheelSensorDataDb getWheelSensorDataDb() {
        if (wheelSensorDataDb != null) {
            return wheelSensorDataDb;
        }
        wheelSensorDataDb = new WheelSensorDataDb(getDbConnector());
        return wheelSensorDataDb;
    }

    @Override
    public final void delete(com.dradara.project.model.Sensor measure) {
        // The measurement row goes first, then deleteByMeasure removes the sample rows matching
        // measure.getLocalId(); each delete runs in its own execute call.
        super.delete(measure);
        getWheelSensorDataDb().deleteByMeasure(measure);
    }

    private static WheelSourceModel newMeasureRecord() {
        return new WheelSourceModel();
    }

    private static WheelSensor newSensor(SourceNode source) {
        return new WheelSensor(source);
    }

    @Override
    protected final com.dradara.project.model.Sensor createAtom() {
        return new WheelSourceModel();
    }

    @Override
    public final Sensor createSensor(SourceNode source) {
        return new WheelSensor(source);
    }

}

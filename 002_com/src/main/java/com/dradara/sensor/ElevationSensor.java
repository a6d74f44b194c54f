/*
 * Sensor kind with no fields of its own; it provides typed state and change classes and accessors
 * for its sensor and data DAOs, which it reaches through the project's source database.
 */
package com.dradara.sensor;

import com.dradara.sdk.data.IElevationSensor;
import com.dradara.sensor.db.ElevationDataDao;
import com.dradara.sensor.db.ElevationSensorDao;

import org.cydebex.core.state.State;

public class ElevationSensor extends Sensor
        implements IElevationSensor {

    public ElevationSensor(SourceNode source) {
        super(source);
    }

    private ElevationSensor(SourceNode source, byte type) {
        // Delegates to the public constructor, so it sets up the same state as new
        // ElevationSensor(source).
        this(source);

    }

    public ElevationSensorDao getElevationSensorDb() {
        return getProject().getSourceDb().getSensorsDb().getElevationSensorDb();
    }

    public ElevationDataDao getElevationSensorDataDb() {
        // The data DAO is taken from the sensor DAO, so both come from the same database.
        return getElevationSensorDb().getElevationSensorDataDb();
    }

    /**
     * Inherited sensor snapshot whose getOwner is narrowed to ElevationSensor.
     */
    public final class ElevationSensorState extends SensorState {

        protected ElevationSensorState() {
            super();
        }

        @Override
        public final ElevationSensor getOwner() {
            return (ElevationSensor) super.getOwner();
        }
    }

    public final class ElevationSensorChanges extends SensorChanges {

        public ElevationSensorChanges(ElevationSensorState lastState, ElevationSensorState currState) {
            super(lastState, currState);
        }
    }

    @Override
    protected State.ItemState initState() {
        return new ElevationSensorState();
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState lastState, State.ItemState currState) {
        // Both arguments must be ElevationSensorState, as built by initState, or the casts throw.
        return new ElevationSensorChanges((ElevationSensorState) lastState, (ElevationSensorState) currState);
    }
}

/*
 * Sensor kind with no fields of its own; it supplies only its typed state and change classes and
 * accessors for its sensor and data DAOs, both reached through the project's source database.
 */
package com.dradara.sensor;

import com.dradara.sdk.data.IElectricSensor;
import com.dradara.sensor.db.ElectricDataDao;
import com.dradara.sensor.db.ElectricSensorDao;

import org.cydebex.core.state.State;

public class ElectricSensor extends Sensor
        implements IElectricSensor {

    public ElectricSensor(SourceNode source) {
        super(source);
    }

    private ElectricSensor(SourceNode source, com.dradara.desktop.model.ElectricSensor model) {
        // Uses Sensor's constructor that takes a byte, not the single-argument one, then fills the
        // common fields from the model.
        super(source, (byte) 0);

        loadFrom(model);
    }

    public ElectricSensorDao getElectricSensorDb() {
        return getProject().getSourceDb().getSensorsDb().getElectricSensorDb();
    }

    public ElectricDataDao getElectricSensorDataDb() {
        // The data DAO is taken from the sensor DAO, so both come from the same project database.
        return getElectricSensorDb().getElectricSensorDataDb();
    }

    /**
     * Adds nothing to the inherited sensor snapshot; it only narrows getOwner to ElectricSensor.
     */
    public final class ElectricSensorState extends SensorState {

        protected ElectricSensorState() {
            super();
        }

        @Override
        public final ElectricSensor getOwner() {
            return (ElectricSensor) super.getOwner();
        }
    }

    public final class ElectricSensorChanges extends SensorChanges {

        public ElectricSensorChanges(ElectricSensorState lastState, ElectricSensorState currState) {
            super(lastState, currState);
        }
    }

    @Override
    protected State.ItemState initState() {
        return new ElectricSensorState();
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState lastState, State.ItemState currState) {
        // The casts expect both states to have been built by initState.
        return new ElectricSensorChanges((ElectricSensorState) lastState, (ElectricSensorState) currState);
    }
}

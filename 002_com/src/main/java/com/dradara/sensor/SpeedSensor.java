/*
 * Sensor that adds a maximum-speed integer to the common sensor data and registers it as a child
 * state so snapshots include it. loadFrom first lets the base class load the common fields, then
 * reads the maximum from the model, which must be a SpeedMaxSourceModel. The two database getters
 * reach the speed tables through the project's source database and its sensor database, the data
 * table sitting under the sensor table.
 */
package com.dradara.sensor;

import com.dradara.sensor.db.SpeedSensorDataDb;
import com.dradara.sensor.db.SpeedSensorDb;
import com.dradara.desktop.model.SpeedMaxSourceModel;
import com.dradara.sdk.data.ISpeedSensor;

import org.cydebex.core.state.IntegerState;

/**
 * Speed sensor of a source; keeps the maximum speed as state.
 */
public class SpeedSensor extends Sensor
        implements ISpeedSensor {

    private final IntegerState speedMax = new IntegerState(0, 0);

    public SpeedSensor(SourceNode src){
        super(src);
        // Registered so the base state handling and SpeedSensorState cover it.
        addChildState(speedMax);
    }

    private SpeedSensor(SourceNode src, SpeedMaxSourceModel model) {
        this(src);
        // Runs after this(src), so speedMax is already registered when loadFrom writes to it.
        loadFrom(model);
    }

    public IntegerState getSpeedMax() {
        return speedMax;
    }

    // Static context

    public SpeedSensorDb getSpeedSensorDb() {
        return getProject().getSourceDb().getSensorsDb().getSpeedSensorDb();
    }

    public SpeedSensorDataDb getSpeedSensorDataDb() {
        return getSpeedSensorDb().getSpeedSensorDataDb();
    }


    // STATE

    @Override
    protected ItemState initState() {
        return new SpeedSensorState();
    }

    public final class SpeedSensorState extends SensorState {

        public final IntegerState.IntegerItemState speedMax;

        protected SpeedSensorState() {
            // Read from the live IntegerState at the moment the snapshot is built.
            speedMax = getSpeedMax().getState();
        }

        @Override
        public final SpeedSensor getOwner() {
            return (SpeedSensor) super.getOwner();
        }
    }

    public final class SpeedSensorChanges extends SensorChanges {
        public SpeedSensorChanges(SpeedSensorState curr, SpeedSensorState last) {
            super(curr, last);
        }
    }

    @Override
    protected ItemChanges initChanges(ItemState currState, ItemState lastState) {
        return new SpeedSensorChanges((SpeedSensorState) currState, (SpeedSensorState) lastState);
    }

    // FINAL

    @Override
    public final void loadFrom(com.dradara.project.model.Sensor model){
        // Base fields load first, then the speed value.
        super.loadFrom(model);
        // The model must be a SpeedMaxSourceModel; any other sensor model fails this cast.
        SpeedMaxSourceModel sm = (SpeedMaxSourceModel) model;
        speedMax.set(sm.getSourceAttr().get());
    }
}

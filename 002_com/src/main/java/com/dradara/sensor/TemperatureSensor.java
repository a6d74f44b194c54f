/*
 * A temperature sensor that reaches its database objects through the project's source database and
 * defines typed snapshot and diff classes. The private constructor builds from a
 * TemperatureSourceModel: it calls the two-argument superclass constructor and then loadFrom.
 */
package com.dradara.sensor;

import com.dradara.sensor.db.TemperatureSensorDataDb;
import com.dradara.sensor.db.TemperatureSensorDb;
import com.dradara.desktop.model.TemperatureSourceModel;
import com.dradara.sdk.data.ITemperatureSensor;

public class TemperatureSensor extends Sensor implements ITemperatureSensor {
    public TemperatureSensor(SourceNode node){
        super(node);
    }

    /**
     * loadFrom runs only after the superclass constructor has finished, so the model's data is
     * loaded onto a sensor whose base is already set up.
     */
    private TemperatureSensor(SourceNode node, TemperatureSourceModel model){
        super(node, (byte) 0);
        this.loadFrom(model);
    }

    /**
     * The chain from the project is walked on every call.
     */
    public TemperatureSensorDb getTemperatureSensorDb(){
        return getProject().getSourceDb().getSensorsDb().getTemperatureSensorDb();
    }

    public TemperatureSensorDataDb getTemperatureSensorDataDb(){
        return this.getTemperatureSensorDb().getTemperatureSensorDataDb();
    }

    public final class TemperatureSensorState extends SensorState {
        protected TemperatureSensorState() {
            super();
        }

        @Override
        public final TemperatureSensor getOwner() {
            return (TemperatureSensor) super.getOwner();
        }
    }

    public final class TemperatureSensorChanges extends SensorChanges {
        public TemperatureSensorChanges(TemperatureSensorState oldState, TemperatureSensorState newState) {
            super(oldState, newState);
        }
    }

    @Override
    protected ItemState initState() {
        return new TemperatureSensorState();
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new TemperatureSensorChanges((TemperatureSensorState) oldState, (TemperatureSensorState) newState);
    }
}

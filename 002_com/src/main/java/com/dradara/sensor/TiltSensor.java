/*
 * A tilt sensor that reaches its database objects through the project's source database and
 * defines typed snapshot and diff classes. The private constructor builds from a TiltSourceModel:
 * it calls the two-argument superclass constructor and then loadFrom.
 */
package com.dradara.sensor;

import com.dradara.sensor.db.TiltSensorDataDb;
import com.dradara.sensor.db.TiltSensorDb;
import com.dradara.desktop.model.TiltSourceModel;
import com.dradara.sdk.data.ITiltSensor;

public class TiltSensor extends Sensor implements ITiltSensor {

    public TiltSensor(SourceNode node){
        super(node);
    }

    /**
     * loadFrom runs only after the superclass constructor has finished, so the model is applied to
     * a sensor whose base is already set up.
     */
    private TiltSensor(SourceNode node, TiltSourceModel model){
        super(node, (byte) 0);
        this.loadFrom(model);
    }

    /**
     * The chain from the project is walked on every call.
     */
    public TiltSensorDb getTiltSensorDb(){
        return getProject().getSourceDb().getSensorsDb().getTiltSensorDb();
    }

    public TiltSensorDataDb getTiltSensorDataDb(){
        return this.getTiltSensorDb().getTiltSensorDataDb();
    }


    public final class TiltSensorState extends SensorState {
        protected TiltSensorState() {
            super();
        }

        @Override
        public final TiltSensor getOwner() {
            return (TiltSensor) super.getOwner();
        }
    }

    public final class TiltSensorChanges extends SensorChanges {
        public TiltSensorChanges(TiltSensorState oldState, TiltSensorState newState) {
            super(oldState, newState);
        }
    }

    @Override
    protected ItemState initState() {
        return new TiltSensorState();
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new TiltSensorChanges((TiltSensorState) oldState, (TiltSensorState) newState);
    }
}

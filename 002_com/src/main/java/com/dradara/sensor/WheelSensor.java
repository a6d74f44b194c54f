/*
 * A wheel sensor that reaches its database objects through the project's source database and
 * supplies typed snapshot and diff classes on top of the base sensor ones.
 */
package com.dradara.sensor;

import com.dradara.sensor.db.WheelSensorDataDb;
import com.dradara.sensor.db.WheelSensorDb;
import com.dradara.sdk.data.IWheelSensor;

public class WheelSensor extends Sensor implements IWheelSensor {

    public WheelSensor(SourceNode node){
        super(node);
    }

    /**
     * Delegates to the public constructor; the byte argument is not read.
     */
    private WheelSensor(SourceNode node, byte unused){
        this(node);
    }

    /**
     * The chain from the project is walked on every call.
     */
    public WheelSensorDb getWheelSensorDb() {
        return getProject().getSourceDb().getSensorsDb().getWheelSensorDb();
    }

    public WheelSensorDataDb getWheelSensorDataDb() {
        return getWheelSensorDb().getWheelSensorDataDb();
    }

    public final class WheelSensorState extends SensorState {
        protected WheelSensorState() {
            super();
        }

        @Override
        public final WheelSensor getOwner() {
            return (WheelSensor) super.getOwner();
        }
    }

    public final class WheelSensorChanges extends SensorChanges {
        public WheelSensorChanges(WheelSensorState oldState, WheelSensorState newState) {
            super(oldState, newState);
        }
    }

    @Override
    protected ItemState initState() {
        return new WheelSensorState();
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new WheelSensorChanges((WheelSensorState) oldState, (WheelSensorState) newState);
    }
}

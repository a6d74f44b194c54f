/*
 * A power sensor that reaches its database objects through the project's source database and
 * supplies typed snapshot and diff classes on top of the base sensor ones.
 */
package com.dradara.sensor;

import com.dradara.sensor.db.WattSensorDataDb;
import com.dradara.sensor.db.WattSensorDb;
import com.dradara.sdk.data.IWattSensor;

public class WattSensor extends Sensor implements IWattSensor {

    public WattSensor(SourceNode node){
        super(node);
    }
    /**
     * Calls the superclass constructor directly with the node; the byte argument is not read.
     */
    private WattSensor(SourceNode node, byte unused){
        super(node);
    }

    /**
     * The chain from the project is walked on every call.
     */
    public WattSensorDb getWattSensorDb(){
        return getProject().getSourceDb().getSensorsDb().getWattSensorDb();
    }

    public WattSensorDataDb getWattSensorDataDb(){
        return getWattSensorDb().getWattSensorDataDb();
    }

    public final class WattSensorState extends SensorState {
        protected WattSensorState() {
            super();
        }

        @Override
        public final WattSensor getOwner() {
            return (WattSensor) super.getOwner();
        }
    }

    public final class WattSensorChanges extends SensorChanges {
        public WattSensorChanges(WattSensorState oldState, WattSensorState newState) {
            super(oldState, newState);
        }
    }

    @Override
    protected ItemState initState() {
        return new WattSensorState();
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new WattSensorChanges((WattSensorState) oldState, (WattSensorState) newState);
    }
}

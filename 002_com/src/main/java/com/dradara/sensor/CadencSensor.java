/*
 * A sensor for cadence data that reaches its database objects through the project's source
 * database. It supplies typed snapshot and diff classes that add nothing beyond the base sensor
 * ones.
 */
package com.dradara.sensor;

import com.dradara.sensor.db.CadencSensorDataDb;
import com.dradara.sensor.db.CadencSensorDb;
import com.dradara.sdk.data.ICadencSensor;

public final class CadencSensor extends Sensor implements ICadencSensor {
    public CadencSensor(SourceNode node){
        super(node);
    }

    /**
     * Delegates to the public constructor; the byte argument is not read.
     */
    private CadencSensor(SourceNode node, byte unused){
        this(node);
    }

    /**
     * The chain from the project is walked on every call, with nothing stored on the sensor.
     */
    public final CadencSensorDb getCadencSensorDb(){
        return getProject().getSourceDb().getSensorsDb().getCadencSensorDb();
    }

    public final CadencSensorDataDb getCadencSensorDataDb(){
        return getCadencSensorDb().getCadencSensorDataDb();
    }

    public final class CadencSensorState extends SensorState{
        protected CadencSensorState() {
            super();
        }
    }

    public final class CadencSensorChanges extends SensorChanges{
        public CadencSensorChanges(CadencSensorState oldState, CadencSensorState newState) {
            super(oldState, newState);
        }
    }

    /**
     * initState and initChanges must stay paired, because initChanges casts both states to
     * CadencSensorState. A state of any other class throws ClassCastException.
     */
    @Override
    protected final ItemState initState() {
        return new CadencSensorState();
    }

    @Override
    protected final ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new CadencSensorChanges((CadencSensorState) oldState, (CadencSensorState) newState);
    }
}

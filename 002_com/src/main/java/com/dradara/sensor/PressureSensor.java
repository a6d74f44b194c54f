/*
 * Pressure sensor kind that, like the other Sensor subclasses, adds only typed state and changes
 * classes plus database accessors reached through the project's source database. A private
 * constructor builds an instance from a model object by running loadFrom after the superclass
 * setup.
 */
package com.dradara.sensor;

import com.dradara.sdk.data.IPressureSensor;
import com.dradara.sensor.db.PressureSensorDataProvider;
import com.dradara.sensor.db.PressureSensorProvider;

public class PressureSensor extends Sensor implements IPressureSensor {
    public PressureSensor(SourceNode source) {
        super(source);
    }

    /**
     * loadFrom is called only after super(...) has finished, so the child states it may fill
     * already exist.
     */
    private PressureSensor(SourceNode source, com.dradara.desktop.model.PressureSensor md) {
        super(source, (byte) 0);
        this.loadFrom(md);
    }

    public PressureSensorProvider getPressureSensorDb() {
        return getProject().getSourceDb().getSensorsDb().getPressureSensorDb();
    }

    public PressureSensorDataProvider getPressureSensorDataDb() {
        // Goes through getPressureSensorDb, so it needs the owning project and its source database
        // to be available.
        return getPressureSensorDb().getPressureSensorDataDb();
    }

    @Override
    protected ItemState initState() {
        return new PressureSensorState();
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new PressureSensorChanges((PressureSensorState) oldState, (PressureSensorState) newState);
    }

    public final class PressureSensorState extends SensorState {
        protected PressureSensorState() {
            super();
        }

        @Override
        public final PressureSensor getOwner() {
            return (PressureSensor) super.getOwner();
        }

    }

    public final class PressureSensorChanges extends SensorChanges {
        public PressureSensorChanges(PressureSensorState oldState, PressureSensorState newState) {
            super(oldState, newState);
        }
    }
}

/*
 * Sensor that adds a distance value and a maximum speed, both registered as child states so they
 * are included in snapshots. loadFrom first lets Sensor load the common fields, then casts the
 * model to the distance model and copies the two values. The private constructor runs the public
 * one before loading, so the children exist when they are set. The DAO accessors reach the
 * distance tables through the project's source database.
 */
package com.dradara.sensor;

import com.dradara.sdk.data.IDistanceSensor;
import com.dradara.sensor.db.DistanceSensorDataDb;
import com.dradara.sensor.db.DistanceSensorDao;

import org.cydebex.core.state.IntegerState;
import org.cydebex.core.state.LongState;
import org.cydebex.core.state.State;

public class DistanceSensor extends Sensor implements IDistanceSensor {

    /**
     * Дистанция
     */
    private final LongState distance = new LongState(0L, 0L);

    /**
     * Максимальная скорость
     */
    private final IntegerState speedMax = new IntegerState(0, 0);

    public DistanceSensor(SourceNode source) {
        super(source);

        // Adds the two values to the state tree that Sensor already set up, so they appear in
        // snapshots.
        addChildState(distance, speedMax);
    }

    private DistanceSensor(SourceNode source, com.dradara.desktop.model.DistanceSensor model) {
        this(source);

        // Loading must come after this(source), because loadFrom writes into the child states
        // registered there.
        loadFrom(model);
    }

    public LongState getDistance() {
        return distance;
    }

    public IntegerState getSpeedMax() {
        return speedMax;
    }

    public DistanceSensorDao getDistanceSensorDb() {
        return getProject().getSourceDb().getSensorsDb().getDistanceSensorDb();
    }

    public DistanceSensorDataDb getDistanceSensorDataDb() {
        return getDistanceSensorDb().getDistanceSensorDataDb();
    }

    @Override
    public final void loadFrom(com.dradara.project.model.Sensor model) {
        super.loadFrom(model);
        // The cast throws ClassCastException if a model for another sensor kind is passed.
        com.dradara.desktop.model.DistanceSensor m = (com.dradara.desktop.model.DistanceSensor) model;
        distance.set(m.getDistance().get());
        speedMax.set(m.getSpeedMax().get());
    }

    /**
     * Snapshot that adds the distance and max-speed states to the inherited sensor snapshot.
     */
    public final class DistanceState extends SensorState {

        public final LongState.LongItemState distance;
        public final IntegerState.IntegerItemState speedMax;

        protected DistanceState() {
            super();
            // Each snapshot is taken from the current child state when the object is built.
            this.distance = DistanceSensor.this.getDistance().getState();
            this.speedMax = DistanceSensor.this.getSpeedMax().getState();
        }

        @Override
        public final DistanceSensor getOwner() {
            return (DistanceSensor) super.getOwner();
        }
    }

    public final class DistanceChanges extends SensorChanges {

        public DistanceChanges(DistanceState lastState, DistanceState currState) {
            super(lastState, currState);

        }
    }

    @Override
    protected State.ItemState initState() {
        return new DistanceState();
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState lastState, State.ItemState currState) {
        // Both states must come from initState here, or the casts fail.
        return new DistanceChanges((DistanceState) lastState, (DistanceState) currState);
    }
}

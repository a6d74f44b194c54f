/*
 * Holds the local id of a sensor within the source chosen by a SourceSelector. It checks the id
 * again lazily whenever the selector's id or its own stored id differs from the pair it last saw.
 * It clears the id when no source is selected, looks the sensor up in the source's sensor list,
 * and writes back the found sensor's id or null. get, getSensor and getSession all run this check
 * first, and the session combines its own session, the selector's session and the sensor's id and
 * session.
 */
package com.dradara.source.time;

import com.dradara.devicestate.LocalId;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.SourceNode;

import java.util.Objects;

import org.cydebex.core.state.State;

public class SourceSensor extends LocalId {

    private final SourceSelector selector;

    private Sensor sensor;
    private Long sourceId;
    /**
     * The id written back after the last check; it is compared with super.get to notice outside
     * changes to the stored id.
     */
    private Long sensorId;

    public SourceSensor(SourceSelector selector) {
        this.selector = selector;
    }

    public SourceSelector getSourceSelector() {
        return selector;
    }

    /**
     * Runs only when the selector's id or the stored id differs from what was recorded, so
     * repeated reads with no changes cost just two comparisons.
     */
    private void hasPositiveId() {
        if (!Objects.equals(sourceId, getSourceSelector().get())
                || !Objects.equals(sensorId, super.get())) {
            sourceId = getSourceSelector().get();

            // A selector id of null or 0 means no source, so the stored sensor id is cleared.
            if (sourceId == null || sourceId == 0) {
                super.set(null);
            }

            Long localId = super.getNullOfZero();

            if (localId == null) {
                sensor = null;
            } else {
                SourceNode source = getSourceSelector().getSource();
                if (source == null) {
                    super.set(null);
                    sensor = null;
                } else {
                    sensor = source.getSensorList().getById(localId);
                }
            }

            sensorId = sensor == null ? null : ((ProjectItem) sensor).getId();
            // Writing back sets the stored id equal to sensorId, so the next check finds nothing
            // changed.
            super.set(sensorId);
        }
    }

    @Override
    public Long get() {
        hasPositiveId();
        return super.get();
    }

    public Sensor getSensor() {
        hasPositiveId();
        return sensor;
    }

    @Override
    public long getSession() {
        hasPositiveId();
        long session = super.getSession() + getSourceSelector().getSession();
        if (sensor != null) {
            // For example, sensor id 3 with sensor session 2 adds 3002 to the combined base and
            // selector sessions.
            session += ((ProjectItem) sensor).getId() * 1000L + ((State) sensor).getSession();
        }
        return session;
    }

    @Override
    protected State.ItemState initState() {
        return new SensorState();
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState curr, State.ItemState prev) {
        return new SensorChanges((SensorState) curr, (SensorState) prev);
    }

    @Override
    public SensorState getState() {
        return (SensorState) super.getState();
    }

    private SensorChanges changesOf(State.ItemState curr, State.ItemState prev) {
        return (SensorChanges) super.newChanges(curr, prev);
    }

    @Override
    public final LocalIdChanges newChanges(State.ItemState curr, State.ItemState prev) {
        return changesOf(curr, prev);
    }

    @Override
    public State.ItemChanges getChanges(State.ItemState curr, State.ItemState prev) {
        return changesOf(curr, prev);
    }

    public class SensorState extends LocalIdState {

        public final Sensor.SensorState sensorState;

        /**
         * Calls getSensor, so taking a snapshot first brings the sensor up to date with the
         * selector.
         */
        public SensorState() {
            super();
            Sensor sensor = SourceSensor.this.getSensor();
            this.sensorState = sensor == null ? null : sensor.getState();
        }

        @Override
        public SourceSensor getOwner() {
            return (SourceSensor) super.getOwner();
        }

        public Sensor getSensor() {
            return sensorState == null ? null : sensorState.getOwner();
        }
    }

    public final class SensorChanges extends LocalIdChanges {

        public SensorChanges(SensorState curr, SensorState prev) {
            super(curr, prev);
        }

        @Override
        public final boolean hasChanged() {
            // Change detection relies on the base LocalId comparison alone; sensorState is
            // recorded but not compared here.
            return super.hasChanged();
        }
    }
}

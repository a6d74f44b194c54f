/*
 * LocalId state holding the id of a selected source node inside a Project. Each state change
 * resolves that id to the node again. getSession adds the node's id and session to this state's
 * own session, so a change inside the node also shows as a new session. The nested SensorItemState
 * captures the node's state, and SensorChanges compares two captured states, adding a node-level
 * diff to the base id comparison.
 */
package com.dradara.desktop.state;

import com.dradara.project.Project;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.ProjectItem;
import com.dradara.devicestate.LocalId;

import org.cydebex.core.state.IState;
import org.cydebex.core.state.Period;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateChangeEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensorState extends LocalId {
    private static final Logger LOG = LoggerFactory.getLogger(SensorState.class);

    private final Project trackSource;
    /**
     * Fallback period returned by getPeriod when no node is selected.
     */
    private final Period period;
    private SourceNode sensor;
    /**
     * -1 means that no node session has been recorded yet; it is reset on each state change.
     */
    private long lastSession;

    private SensorState(Project trackSource) {
        this.period = new Period();
        this.lastSession = -1;
        this.trackSource = trackSource;
    }

    /**
     * Example: a base session of 5 with node id 3 and node session 7 gives 5 + 3000 + 7 = 3012.
     * With no node, only the base session is returned.
     */
    @Override
    public long getSession() {
        long session = super.getSession();
        if (sensor != null) {
            session += (((ProjectItem) sensor).getId() * 1000L) + ((State) sensor).getSession();
        }
        return session;
    }

    /**
     * The base class handles the change first, and then the node is resolved again from the new
     * id. A null id or one that is 0 or below clears the selection. Otherwise the id is looked up
     * under the project's root, which is cast to FolderSource.
     */
    @Override
    protected void onStateChanged(StateChangeEvent change) {
        super.onStateChanged(change);
        lastSession = -1;
        SourceNode newSensor = null;
        if (get() != null && get() > 0) {
            newSensor = ((FolderSource)trackSource.getRoot()).findById(get());
        }
        sensor = newSensor;
    }

    /**
     * Records the current node session, or 0 when no node is selected, in lastSession.
     */
    private void refreshSession() {
        long session = sensor == null ? 0 : ((State) sensor).getSession();
        if (lastSession == session)
            return;
        lastSession = session;
    }

    private Project getTrackSource() {
        return trackSource;
    }

    public final SourceNode getSensor() {
        refreshSession();
        return sensor;
    }

    /**
     * With a node selected, this returns the result period of the node's date/time, not the
     * fallback period.
     */
    private Period getPeriod() {
        refreshSession();
        if (sensor == null) {
            return period;
        }
        return sensor.getDateTime().getResultPeriod();
    }

    private void setSensor(SourceNode source) {
        set(source != null ? Long.valueOf(((ProjectItem) source).getId()) : null);
    }

    @Override
    protected State.ItemState initState() {
        return new SensorItemState();
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState newState, State.ItemState prevState) {
        return new SensorChanges((SensorItemState)newState, (SensorItemState)prevState);
    }

    private SensorItemState getItemState() {
        return getState();
    }

    /**
     * The cast expects the base newChanges to return the object built by initChanges, which is a
     * SensorChanges.
     */
    private SensorChanges diffChanges(State.ItemState newState, State.ItemState prevState) {
        return (SensorChanges) super.newChanges(newState, prevState);
    }

    @Override
    public final LocalIdChanges newChanges(State.ItemState newState, State.ItemState prevState) {
        return diffChanges(newState, prevState);
    }

    @Override
    public State.ItemChanges getChanges(State.ItemState newState, State.ItemState oldState) {
        return diffChanges(newState, oldState);
    }

    public State.ItemState getCurrentState() {
        return getState();
    }

    @Override
    public SensorItemState getState() {
        return (SensorItemState) super.getState();
    }

    /**
     * Snapshot of the selected node's own state, taken when the snapshot is built; it is null when
     * no node is selected.
     */
    public final class SensorItemState extends LocalIdState {
        public final SourceNode.SourceState sensorRef;

        public SensorItemState() {
            // getSensor is called through the outer instance, so the snapshot uses the node
            // resolved at that moment.
            SourceNode sensor = SensorState.this.getSensor();
            this.sensorRef = sensor == null ? null : sensor.getState();
        }

        private SensorState getOwnerState() {
            return getOwner();
        }

        private SourceNode sensorOf() {
            return sensorRef == null ? null : sensorRef.getOwner();
        }

        @Override
        public SensorState getOwner() {
            return (SensorState) super.getOwner();
        }
    }

    public final class SensorChanges extends LocalIdChanges {
        private final boolean changed;
        public final SourceNode.SourceChanges sensorDiff;

        /**
         * When there is no current node or either snapshot lacks a node state, no diff is built.
         * In that case a change is counted only when exactly one side has a node state, so a node
         * appearing or disappearing counts, and null on both sides does not. Otherwise the current
         * node computes the diff between the two node states.
         */
        public SensorChanges(SensorItemState newState, SensorItemState oldState) {
            super(newState, oldState);
            SourceNode sensor = SensorState.this.getSensor();
            boolean changed;
            if (sensor == null || newState.sensorRef == null || oldState.sensorRef == null) {
                this.sensorDiff = null;
                changed = (newState.sensorRef != null && oldState.sensorRef == null) ||
                        (newState.sensorRef == null && oldState.sensorRef != null);
            } else {
                this.sensorDiff = sensor.getTypedChanges(newState.sensorRef, oldState.sensorRef);
                changed = sensorDiff.hasChanged();
            }
            this.changed = changed;
        }

        @Override
        public boolean hasChanged() {
            // A change to the selected id, reported by the base class, or a change at node level
            // is enough.
            return super.hasChanged() || changed;
        }
    }
}

package com.dradara.desktop.state;

import com.dradara.project.Project;
import com.dradara.project.model.BaseSource;
import com.dradara.desktop.app.project.FolderSource;
import com.dradara.project.model.Identifiable;
import com.dradara.desktop.app.state.StateNode;

import org.cydebex.core.state.IState;
import org.cydebex.core.state.Period;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateChangeEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensorState extends StateNode {
    private static final Logger LOG = LoggerFactory.getLogger(SensorState.class);

    private final Project trackSource;
    private final Period period;
    private BaseSource sensor;
    private long lastSession;

    private SensorState(Project trackSource) {
        this.period = new Period();
        this.lastSession = -1;
        this.trackSource = trackSource;
    }

    @Override
    public long getSession() {
        long session = super.getSession();
        if (sensor != null) {
            // Adds id times 1000 plus the sensor's own session, so changing the sensor or its
            // state changes the total. Example: id 2, session 5 adds 2005.
            session += (((Identifiable) sensor).getId() * 1000L) + ((State) sensor).getSession();
        }
        return session;
    }

    @Override
    protected void onStateChanged(StateChangeEvent change) {
        super.onStateChanged(change);
        // A new selection resets the cached session and resolves the sensor again from the
        // project's root folder.
        lastSession = -1;
        BaseSource newSensor = null;
        // Only positive ids are looked up; null or non-positive ids leave the sensor null.
        if (getSelectedId() != null && getSelectedId() > 0) {
            newSensor = ((FolderSource)trackSource.getRootFolder()).getSourceById(getSelectedId());
        }
        sensor = newSensor;
    }

    private void refreshSession() {
        // Records the sensor's session, or 0 with no sensor, in lastSession.
        long session = sensor == null ? 0 : ((State) sensor).getSession();
        if (lastSession == session)
            return;
        lastSession = session;
    }

    private Project getTrackSource() {
        return trackSource;
    }

    public final BaseSource getSensor() {
        refreshSession();
        return sensor;
    }

    private Period getPeriod() {
        refreshSession();
        // Without a sensor the node's own period is used; otherwise the sensor's state holder
        // supplies it.
        if (sensor == null) {
            return period;
        }
        return sensor.getStateHolder().getPeriod();
    }

    private void setSensor(BaseSource source) {
        // Selecting by id triggers the state change, which resolves the sensor object itself.
        setId(source != null ? Long.valueOf(((Identifiable) source).getId()) : null);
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
        return (SensorItemState)getNodeState();
    }

    private SensorChanges diffChanges(State.ItemState newState, State.ItemState prevState) {
        return (SensorChanges) super.diff(newState, prevState);
    }

    @Override
    public final StateChanges diff(State.ItemState newState, State.ItemState prevState) {
        return diffChanges(newState, prevState);
    }

    @Override
    public State.ItemChanges getChanges(State.ItemState newState, State.ItemState oldState) {
        return diffChanges(newState, oldState);
    }

    @Override
    public State.ItemState getCurrentState() {
        return (SensorItemState)getNodeState();
    }

    @Override
    public IState.IItemState getState() {
        return (SensorItemState)getNodeState();
    }

    public final class SensorItemState extends StateItem {
        public final BaseSource.SourceState sensorRef;

        public SensorItemState() {
            // Stores a snapshot of the current sensor's source state, or null when none is
            // selected.
            BaseSource sensor = SensorState.this.getSensor();
            this.sensorRef = sensor == null ? null : sensor.getSourceState();
        }

        private SensorState getOwnerState() {
            return (SensorState)getOwnerNode();
        }

        private BaseSource sensorOf() {
            return sensorRef == null ? null : sensorRef.getOwnerSource();
        }

        @Override
        public IState getOwner() {
            return (SensorState) super.getOwnerNode();
        }
    }

    public final class SensorChanges extends StateChanges {
        private final boolean changed;
        public final BaseSource.SourceChanges sensorDiff;

        public SensorChanges(SensorItemState newState, SensorItemState oldState) {
            super(newState, oldState);
            BaseSource sensor = SensorState.this.getSensor();
            boolean changed;
            // If either snapshot or the current sensor is missing, only a switch between present
            // and absent counts as a change.
            if (sensor == null || newState.sensorRef == null || oldState.sensorRef == null) {
                this.sensorDiff = null;
                changed = (newState.sensorRef != null && oldState.sensorRef == null) ||
                        (newState.sensorRef == null && oldState.sensorRef != null);
            } else {
                // With both snapshots present, the change is decided by the sensor's own source
                // diff.
                this.sensorDiff = sensor.getSourceChanges(newState.sensorRef, oldState.sensorRef);
                changed = sensorDiff.hasChanged();
            }
            this.changed = changed;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || changed;
        }
    }
}

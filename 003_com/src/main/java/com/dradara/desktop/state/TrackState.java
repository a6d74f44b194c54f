/*
 * LocalId state holding the id of one sensor within the source node chosen by a SensorState. The
 * id is resolved lazily: get, getTrack and getSession first call refresh, which rebuilds the
 * cached sensor whenever the parent's id or its own stored id has changed. refresh clears this
 * state's id when the parent has no selection or the sensor is not found. getSession builds on the
 * parent's session so that both levels show up in one number.
 */
package com.dradara.desktop.state;

import com.dradara.sensor.SourceNode;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.SensorList;
import com.dradara.devicestate.LocalId;

import java.util.Objects;

import org.cydebex.core.state.IState;
import org.cydebex.core.state.State;

public final class TrackState extends LocalId {
    private final SensorState sensorState;
    /**
     * Parent id seen at the last refresh.
     */
    private Long trackId;
    /**
     * Own id stored by the last refresh, or null when nothing was resolved.
     */
    private Long resolvedId;
    private Sensor track;

    private TrackState(SensorState sensorState) {
        this.sensorState = sensorState;
    }

    private SensorState getSensorState() {
        return sensorState;
    }

    /**
     * Compares against super.get() rather than get(), because get() calls refresh and would
     * recurse. Once both cached ids match, the lookup is skipped.
     */
    private void refresh() {
        if (Objects.equals(trackId, sensorState.get()) &&
            Objects.equals(resolvedId, super.get())) {
            return;
        }
        trackId = sensorState.get();
        // A parent id that is null or 0 means no node is selected, so this state's own id is
        // cleared.
        if (trackId == null || trackId == 0) {
            set(null);
        }

        // Example: with parent id 4 and own id 9, the node's sensor list is searched for 9. If it
        // is absent, track and resolvedId become null and the id is cleared, so the next call
        // matches both caches and returns early.
        final Long curId = getNullOfZero();
        if (curId == null) {
            track = null;
        } else {
            final SourceNode source = sensorState.getSensor();
            if (source == null) {
                set(null);
                track = null;
            } else {
                final SensorList sourceList = source.getSensorList();
                track = sourceList.getById(curId);
            }
        }
        // Storing the resolved id both in the cache and through set keeps the next refresh
        // comparison in step with the stored value.
        resolvedId = track == null ? null : ((ProjectItem) track).getId();
        set(resolvedId);
    }

    @Override
    public Long get() {
        // refresh runs first, so the returned id is always checked against the parent's current
        // node.
        refresh();
        return super.get();
    }

    public Sensor getTrack() {
        refresh();
        return track;
    }

    /**
     * Example: base 2, parent session 3012, sensor id 5 and sensor session 1 give 2 + 3012 + 5000
     * + 1 = 8015.
     */
    @Override
    public long getSession() {
        refresh();
        long ret = super.getSession() + sensorState.getSession();
        if (track != null) {
            return ret + (((ProjectItem) track).getId() * 1000L) + ((State) track).getSession();
        }
        return ret;
    }

    @Override
    protected State.ItemState initState() {
        return new TrackItemState();
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState newState, State.ItemState prevState) {
        return new TrackChanges((TrackItemState)newState, (TrackItemState)prevState);
    }

    private TrackItemState getItemState() {
        return getState();
    }

    /**
     * The cast expects the base newChanges to return the TrackChanges built by initChanges.
     */
    private TrackChanges diffChanges(State.ItemState newState, State.ItemState prevState) {
        return (TrackChanges) super.newChanges(newState, prevState);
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
    public TrackItemState getState() {
        return (TrackItemState) super.getState();
    }

    /**
     * Snapshot of the resolved sensor's own state, taken when it is built through getTrack (which
     * runs refresh); it is null when no sensor is resolved.
     */
    public final class TrackItemState extends LocalIdState {
        public final Sensor.SensorState trackDiff;

        public TrackItemState() {
            Sensor trackRecord = TrackState.this.getTrack();
            this.trackDiff = trackRecord == null ? null : trackRecord.getState();
        }

        private TrackState getOwnerTrack() {
            return getOwner();
        }

        private Sensor getOwnerTrackRecord() {
            return trackDiff == null ? null : trackDiff.getOwner();
        }

        @Override
        public TrackState getOwner() {
            return (TrackState) super.getOwner();
        }
    }

    /**
     * Compares only what the base LocalIdChanges covers; the captured sensor states are not diffed
     * here.
     */
    public final class TrackChanges extends LocalIdChanges {
        public TrackChanges(TrackItemState newState, TrackItemState oldState) {
            super(newState, oldState);
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged();
        }
    }
}

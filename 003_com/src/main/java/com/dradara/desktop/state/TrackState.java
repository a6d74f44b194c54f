package com.dradara.desktop.state;

import com.dradara.project.model.BaseSource;
import com.dradara.project.model.DataRecord;
import com.dradara.project.model.Identifiable;
import com.dradara.project.model.SourceList;
import com.dradara.desktop.app.state.StateNode;

import java.util.Objects;

import org.cydebex.core.state.IState;
import org.cydebex.core.state.State;

public final class TrackState extends StateNode {
    private final SensorState sensorState;
    private Long trackId;
    private Long resolvedId;
    private DataRecord track;

    private TrackState(SensorState sensorState) {
        this.sensorState = sensorState;
    }

    private SensorState getSensorState() {
        return sensorState;
    }

    private void refresh() {
        // Skips the lookup when neither the sensor selection nor the resolved track id has moved
        // since the last refresh.
        if (Objects.equals(trackId, sensorState.getSelectedId()) &&
            Objects.equals(resolvedId, super.getSelectedId())) {
            return;
        }
        trackId = sensorState.getSelectedId();
        // An unset or zero sensor selection clears the track selection as well.
        if (trackId == null || trackId == 0) {
            setId(null);
        }

        final Long curId = getRawId();
        if (curId == null) {
            track = null;
        } else {
            // The track is looked up among the current sensor's sources; with no sensor the
            // selection is dropped.
            final BaseSource source = sensorState.getSensor();
            if (source == null) {
                setId(null);
                track = null;
            } else {
                final SourceList sourceList = (SourceList) source.getExtraState();
                track = sourceList.getSourceById(curId);
            }
        }
        // The stored id is set to the found record's id, or null when the lookup failed, so a
        // stale id does not survive.
        resolvedId = track == null ? null : ((Identifiable) track).getId();
        setId(resolvedId);
    }

    @Override
    public Long getSelectedId() {
        // Every read refreshes first so the result follows the sensor's current selection.
        refresh();
        return super.getSelectedId();
    }

    public DataRecord getTrack() {
        refresh();
        return track;
    }

    @Override
    public long getSession() {
        refresh();
        // The session combines this node, the sensor node and the track. Example: track id 7 with
        // session 3 adds 7003, so a change in either shows up in the sum.
        long ret = super.getSession() + sensorState.getSession();
        if (track != null) {
            return ret + (((Identifiable) track).getId() * 1000L) + ((State) track).getSession();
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
        return (TrackItemState)getNodeState();
    }

    private TrackChanges diffChanges(State.ItemState newState, State.ItemState prevState) {
        return (TrackChanges) super.diff(newState, prevState);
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
        return (TrackItemState)getNodeState();
    }

    @Override
    public IState.IItemState getState() {
        return (TrackItemState)getNodeState();
    }

    public final class TrackItemState extends StateItem {
        public final DataRecord.TrackDiff trackDiff;

        public TrackItemState() {
            // Captures a diff snapshot of the track at construction time; it is null when no track
            // is selected.
            DataRecord trackRecord = TrackState.this.getTrack();
            this.trackDiff = trackRecord == null ? null : trackRecord.getDiff();
        }

        private TrackState getOwnerTrack() {
            return (TrackState)getOwnerNode();
        }

        private DataRecord getOwnerTrackRecord() {
            return trackDiff == null ? null : trackDiff.getOwnerTrack();
        }

        @Override
        public IState getOwner() {
            return (TrackState) super.getOwnerNode();
        }
    }

    public final class TrackChanges extends StateChanges {
        public TrackChanges(TrackItemState newState, TrackItemState oldState) {
            super(newState, oldState);
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged();
        }
    }
}

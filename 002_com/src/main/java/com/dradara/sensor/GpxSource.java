/*
 * Source node type built on CameraStats that narrows the model, state and change types to their
 * GPX forms. newChanges, getTypedChanges and getChanges all go through one private helper, so
 * every caller gets the same GpxSourceChanges whichever entry point it uses. State and change
 * objects come from initState and initChanges, which build the GPX subclasses.
 */
package com.dradara.sensor;

import com.dradara.project.Project;
import com.dradara.sdk.IGpxSource;

import org.cydebex.core.state.State;

public class GpxSource extends CameraStats
        implements IGpxSource {

    public GpxSource(Project project, FolderSource parent, com.dradara.project.model.GpxSource model) {
        super(project, parent, model);
    }

    @Override
    public com.dradara.project.model.GpxSource getModel() {
        // The cast relies on the node having been built from a GpxSource model, as the constructor
        // requires.
        return (com.dradara.project.model.GpxSource) super.getModel();
    }

    @Override
    protected State.ItemState initState() {
        // Supplies the GPX snapshot type that getState and the change methods cast to.
        return new GpxSourceState();
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState lastState, State.ItemState currState) {
        return new GpxSourceChanges((GpxSourceState) lastState, (GpxSourceState) currState);
    }

    @Override
    public GpxSourceState getState() {
        // Holds because initState builds GpxSourceState.
        return (GpxSourceState) super.getState();
    }

    private GpxSourceChanges createChangesImpl(State.ItemState lastState, State.ItemState currState) {
        // Delegates to CameraStats.newChanges and casts the result to GpxSourceChanges.
        return (GpxSourceChanges) super.newChanges(lastState, currState);
    }

    @Override
    public final CameraStatsChanges newChanges(State.ItemState lastState, State.ItemState currState) {
        // Final, so subclasses cannot route this path away from the shared helper.
        return createChangesImpl(lastState, currState);
    }

    @Override
    public final SourceChanges getTypedChanges(State.ItemState lastState, State.ItemState currState) {
        // Returns the same kind of object as newChanges and getChanges.
        return createChangesImpl(lastState, currState);
    }

    @Override
    public State.ItemChanges getChanges(State.ItemState lastState, State.ItemState currState) {
        // Also routed through the helper, keeping all three entry points consistent.
        return createChangesImpl(lastState, currState);
    }

    /**
     * Adds nothing to the camera-stats snapshot but narrows getOwner to GpxSource.
     */
    public class GpxSourceState extends CameraStatsState {
        protected GpxSourceState() {
            super();
        }

        @Override
        public GpxSource getOwner() {
            return (GpxSource) super.getOwner();
        }
    }

    public final class GpxSourceChanges extends CameraStatsChanges {

        public GpxSourceChanges(GpxSourceState lastState, GpxSourceState currState) {
            super(lastState, currState);
        }
    }
}

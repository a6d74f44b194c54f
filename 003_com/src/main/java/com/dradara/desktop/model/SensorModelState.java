/*
 * Timed state tracker for sources. Its base class asks it for three things: a model by id, an
 * empty snapshot, and a change record between two snapshots. It answers with Project lookups,
 * SensorSnapshot and SensorChanges. getState and getChanges narrow the base results to those two
 * types. Both are inner classes, so each instance is tied to the tracker that created it.
 */
package com.dradara.desktop.model;

import com.dradara.project.Project;
import com.dradara.project.model.Source;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.TimedModelState;

/**
 * Tracks the timed state of Source items loaded from one Project, by id, through getSourceById.
 */
public final class SensorModelState
        extends TimedModelState<Source> {

    /**
     * Project that loadModel looks sources up in; it is fixed at construction.
     */
    private final Project project;

    private SensorModelState(Project project){
        this.project = project;
    }

    private Project getDataSource() {
        return project;
    }

    @Override
    protected Source loadModel(long id) {
        // What getSourceById returns for an unknown id is passed back unchanged.
        return project.getSourceById(id);
    }

    @Override
    protected StateContainer.ContainerState initState() {
        return new SensorSnapshot();
    }

    public final class SensorSnapshot
            extends
            TimedModelStateState {

        protected SensorSnapshot() {
            super();
        }

    }

    public final class SensorChanges
            extends
            TimedModelStateChanged {

        protected SensorChanges(SensorSnapshot os1, SensorSnapshot os2) {
            super(os1, os2);
        }
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState os1, State.ItemState os2) {
        // Both states must be SensorSnapshot instances, as produced by initState; any other
        // ItemState fails the cast with ClassCastException.
        return new SensorChanges((SensorSnapshot) os1, (SensorSnapshot) os2);
    }

    @Override
    public SensorSnapshot getState() {
        // This cast and the one in getChanges rely on the base class returning the objects built
        // by initState and initChanges.
        return (SensorSnapshot) super.getState();
    }

    @Override
    public SensorChanges getChanges(State.ItemState os1, State.ItemState os2) {
        return (SensorChanges) super.getChanges(os1, os2);
    }

}

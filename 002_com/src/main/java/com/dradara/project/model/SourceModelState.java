/*
 * Timed model state for the Source rows of one Project. It wires TimedModelState's hooks to its
 * own ContainerState and Changes types. initState creates the state holder, initChanges builds a
 * Changes pair from two ContainerStates, and getChanges casts the base result back to Changes.
 * Models are loaded by asking the project for a source by id.
 */
package com.dradara.project.model;

import org.cydebex.core.model.Model;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.TimedModelState;

import com.dradara.project.Project;

public final class SourceModelState extends TimedModelState {

    private final Project project;

    /**
     * Private, so only this class can create an instance; the project is fixed for the object's
     * lifetime.
     */
    private SourceModelState(Project project) {
        this.project = project;
    }

    public final Project getProject() {
        return this.project;
    }

    @Override
    protected final StateContainer.ContainerState initState() {
        return new ContainerState();
    }

    public final class Changes extends TimedModelState<Source>.TimedModelStateChanged {
        protected Changes(ContainerState oldState, ContainerState newState) {
            super(oldState, newState);
        }
    }

    public class ContainerState extends TimedModelState<Source>.TimedModelStateState {
        protected ContainerState() {
        }
    }

    @Override
    public final ContainerState getState() {
        return (ContainerState) super.getState();
    }

    private Changes newChanges(State.ItemState oldState, State.ItemState newState) {
        return new Changes((SourceModelState.ContainerState) oldState, (SourceModelState.ContainerState) newState);
    }

    private SourceModelState.Changes getTypedChanges(State.ItemState oldState, State.ItemState newState) {
        return (SourceModelState.Changes) super.getChanges(oldState, newState);
    }

    /**
     * Both states must be ContainerState, or the casts in newChanges throw ClassCastException.
     */
    @Override
    protected final State.ItemChanges initChanges(State.ItemState oldState, State.ItemState newState) {
        return this.newChanges(oldState, newState);
    }

    /**
     * Casts the base class's result to Changes; any other result type throws ClassCastException.
     */
    @Override
    public final State.ItemChanges getChanges(State.ItemState oldState, State.ItemState newState) {
        return this.getTypedChanges(oldState, newState);
    }

    /**
     * Boxes the id and asks the project for the matching Source; what comes back for an unknown id
     * is up to Project.getSourceById.
     */
    @Override
    protected final Model loadModel(long id) {
        return this.getProject().getSourceById(Long.valueOf(id));
    }

    private Source findSource(long sourceId) {
        return getProject().getSourceById(sourceId);
    }
}

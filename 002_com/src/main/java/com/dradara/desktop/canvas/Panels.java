/*
 * Groups Panel elements under a Track state. PanelsState builds one PanelState per child index
 * through the element returned by get2, passing itself as the parent. applyChanges walks those
 * child states and has every panel whose id equals a state's id value render that state through
 * Panel.createChanges. PanelsChanges only supplies the typed array for per-panel changes.
 */
package com.dradara.desktop.canvas;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;

public final class Panels extends ElementGroup<Panel> {

    /**
     * Its parent is a Track state. A PanelState climbs four parent links from here to reach its
     * mixel.
     */
    public final class PanelsState extends GroupState<Track.TrackState, Panel.PanelState> {

        protected PanelsState(Track.TrackState parent) {
            super(parent);
        }

        @Override
        protected final Panel.PanelState[] createChildArray(int capacity) {
            // Typed array factory so that the base GroupState can hold PanelState children without
            // casts.
            return new Panel.PanelState[capacity];
        }

        @Override
        protected final Panel.PanelState createChildState(int childIndex) {
            // Passing this state as the parent links the new PanelState, and through it its
            // FiguresState, into the chain that leads up to the mixel.
            return Panels.this.get2(childIndex).createState(this);
        }

    }

    public final class PanelsChanges extends GroupChanges<Panel.PanelChanges> {

        public PanelsChanges(PanelsState itemState) {
            super(itemState);
        }

        @Override
        protected final Panel.PanelChanges[] createChildChanges(int capacity) {
            // Typed array factory for the per-panel change objects held by GroupChanges.
            return new Panel.PanelChanges[capacity];
        }
    }

    /**
     * Returns a new state on each call, linked to the given track state.
     */
    public final PanelsState createState(Track.TrackState parent) {
        return new PanelsState(parent);
    }

    private PanelsChanges createChanges(PanelsState state) {
        PanelsChanges changes = new PanelsChanges(state);


        return changes;
    }

    private void applyChanges(PanelsState state) {

        // Nested match costs child states times panels. Unmatched states are skipped, and every
        // panel that shares the id renders into the same state.
        for (Panel.PanelState childState : state.childStates) {
            long guid = childState.idState.value;
            for (Panel panel : this) {
                // Panel.createChanges also updates and draws that panel's layers, so one call here
                // renders a whole panel.
                if (panel.getId().get() == guid) {
                    panel.createChanges(childState);
                }
            }
        }
    }

    @Override
    protected final Panel[] createArray(int capacity) {
        return new Panel[capacity];
    }

    @Override
    public final StateContainer.ContainerState getState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private static StateContainer.ContainerState emptyState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected final State.ItemChanges initChanges(State.ItemState state, State.ItemState prevState) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected final State.ItemState initState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}

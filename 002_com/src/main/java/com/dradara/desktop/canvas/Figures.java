/*
 * Groups Layer elements and mirrors that group in a state tree. FiguresState builds one LayerState
 * per child index, asking the element at that index for its state and passing itself as the
 * parent. applyChanges walks those child states and, for every layer whose id equals a state's id
 * value, has that layer draw its image into the state. FiguresChanges only supplies the typed
 * array for per-layer changes.
 */
package com.dradara.desktop.canvas;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;

public final class Figures extends ElementGroup<Layer> {

    /**
     * Its parent is a Panel state, so each figures state sits one level under a panel in the state
     * chain.
     */
    public final class FiguresState extends GroupState<Panel.PanelState, Layer.LayerState> {

        public FiguresState(Panel.PanelState parent) {
            super(parent);
        }

        /**
         * Goes up five parent links. Each LayerState calls this once while it is being built to
         * store its mixel, so the whole parent chain must already be linked by then.
         */
        public final Mixel.MixelState getMixel() {
            // поднимаемся по родительским состояниям до микселя
            return parent.parent.parent.parent.parent;
        }

        @Override
        protected final Layer.LayerState[] createChildArray(int capacity) {
            // Typed array factory so that the base GroupState can hold LayerState children without
            // casts.
            return new Layer.LayerState[capacity];
        }

        @Override
        protected final Layer.LayerState createChildState(int childIndex) {
            // The index selects this group's element through get2. Because this state is passed in
            // as the parent, the new LayerState can reach getMixel during its own construction.
            return Figures.this.get2(childIndex).createState(this);

        }

    }

    public final class FiguresChanges extends GroupChanges<Layer.LayerChanges> {

        public FiguresChanges(FiguresState itemState) {
            super(itemState);
        }

        @Override
        protected final Layer.LayerChanges[] createChildChanges(int capacity) {
            // Typed array factory for the per-layer change objects held by GroupChanges.
            return new Layer.LayerChanges[capacity];
        }

    }

    private FiguresState createState(Panel.PanelState parent) {
        return new FiguresState(parent);
    }

    private FiguresChanges createChanges(FiguresState state) {
        FiguresChanges changes = new FiguresChanges(state);


        return changes;
    }

    @Override
    protected final Layer[] createArray(int capacity) {
        return new Layer[capacity];
    }

    private void applyChanges(FiguresState state) {

        // Nested match costs child states times layers. A state with no matching layer is skipped.
        // If several layers share the id, each of them renders into the same state.
        for (Layer.LayerState childState : state.childStates) {
            long guid = childState.idState.value;
            for (Layer layer : this) {
                if (layer.getId().get() == guid) {
                    layer.createChanges(childState);
                }
            }
        }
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

/*
 * Wraps a single Layout, the position and size in the canvas, as a state group. The layout object
 * is exposed as is and can be swapped through setLayout. getState captures it into a LayoutState
 * snapshot, and LayoutChanges reports a change when the container or the layout comparison does.
 */
package com.dradara.desktop.canvas;

import org.cydebex.core.state.Layout;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.StateGroup;

/**
 Группа положения в канвасе.
 */
public final class LayoutGroup extends StateGroup {

    private Layout layout;

    public LayoutGroup() {
        this.layout = new Layout();
    }

    /**
     Положение/размер в виртуальном канвасе.
     @return Данные на конкретный момент.
     */
    public final Layout getLayout() {
        return layout;
    }

    /**
     * No null substitution is done here, unlike CanvasGroup's setters, so a later getState reads
     * whatever object was passed.
     */
    public final void setLayout(Layout layout) {
        this.layout = layout;
    }

    private static StateContainer.ContainerState newContainerState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected final State.ItemChanges initChanges(State.ItemState state, State.ItemState state1) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public final class LayoutChanges extends StateContainer.ContainerChanges {
        public Layout.LayoutChanges layoutChanges;

        public LayoutChanges() {
            super(null, null);
            throw new IllegalCallerException("Deprecated!");
        }

        @Override
        public final boolean hasChanged() {
            // The container's own result is checked first; layoutChanges is consulted only when
            // that reports no change.
            return super.hasChanged() || layoutChanges.hasChanged();
        }
    }

    public class LayoutState extends StateContainer.ContainerState {
        public final Layout.LayoutState layoutState;

        /**
         * Reads the layout through getLayout at construction, so the snapshot reflects the layout
         * set at that moment.
         */
        protected LayoutState() {
            super();
            this.layoutState = getLayout().getState();
        }
    }

    @Override
    public final LayoutState getState() {
        return new LayoutState();
    }

    private LayoutChanges createChanges(LayoutGroup group) {
        var state = group == null ? getState() : group.getState();
        var changes = new LayoutChanges();
        return changes;
    }

    private LayoutChanges createChanges(LayoutState state) {
        if (state == null) {
            state = getState();
        }
        var changes = new LayoutChanges();
        return changes;
    }

    @Override
    protected final State.ItemState initState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

/*
 * A state group holding a Layout and a Visible flag, which starts out visible. Each call to
 * getState builds a new LayerGroupState that reads the group's current layout and visibility
 * states. LayerGroupChanges combines the base changes with layout and visibility changes into a
 * single hasChanged answer, and the frame manager uses it to decide whether to reuse a frame.
 */
package com.dradara.desktop.canvas;

import org.cydebex.core.state.Layout;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.StateGroup;
import org.cydebex.core.state.Visible;

public final class LayerGroup extends StateGroup {

    /**
     * Created along with the group and never replaced, so every state made from this group reads
     * the same Layout object.
     */
    private Layout layout = new Layout();

    public final Layout getLayout() {
        return layout;
    }

    private Visible visible;

    public LayerGroup() {
        // A new group starts out visible.
        visible = new Visible(true);
    }

    public final Visible getVisible() {
        return visible;
    }

    /**
     * An inner class, so each snapshot reads the layout and visibility of the group that created
     * it.
     */
    public class LayerGroupState extends StateContainer.ContainerState {

        public final Layout.LayoutState layoutState;

        public final Visible.VisibleState visibleState;

        protected LayerGroupState() {
            this.layoutState = getLayout().getState();
            this.visibleState = getVisible().getState();
        }

    }

    public final class LayerGroupChanges extends StateContainer.ContainerChanges {

        public Layout.LayoutChanges layoutChanges;

        public Visible.VisibleChanges visibleChanges;

        /**
         * Passes null to the base constructor. layoutChanges and visibleChanges start out null and
         * are assigned by the code that uses the object.
         */
        public LayerGroupChanges() {
            super(null, null);
        }

        @Override
        public final boolean hasChanged() {
            // Short-circuits: the layout check runs only if the base reports no change, and the
            // visibility check only if the layout check also reports none.
            return super.hasChanged()
                    || layoutChanges.hasChanged()
                    || visibleChanges.hasChanged();

        }

    }

    private static StateContainer.ContainerState emptyState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected final State.ItemChanges initChanges(State.ItemState state, State.ItemState prevState) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private LayerGroupChanges changesFromState(LayerGroupState lastState) {
        if (lastState == null) {
            lastState = getState();
        }
        return new LayerGroupChanges();
    }

    /**
     * Returns a new object on every call, so two calls never give the same instance.
     */
    @Override
    public final LayerGroupState getState() {
        return new LayerGroupState();
    }


    private LayerGroupChanges changesFromGroup(LayerGroup lastGroup) {
        // A null group falls back to this group's own current state.
        LayerGroupState lastState = lastGroup != null ? lastGroup.getState() : getState();

        return changesFromState(lastState);
    }

    @Override
    protected final State.ItemState initState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}

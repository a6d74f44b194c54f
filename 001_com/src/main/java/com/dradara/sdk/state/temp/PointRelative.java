/*
 * A two-axis point whose x and y are each a Space, so either axis can be absolute or relative.
 * PointState snapshots both axes through Space.getState, and PointChanges compares each axis
 * against such a snapshot through Space.getChanges. getState and getChanges are the entry points
 * for that pair, and the static factories build points with both axes of one type.
 */
package com.dradara.sdk.state.temp;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.StateGroup;

public class PointRelative extends StateGroup {

    /**
     * Shared origins at 0,0, one with both axes absolute and one with both axes relative.
     */
    public static final PointRelative ZERO_ABSOLUTE = new PointRelative(new Space(0.0, Space.TYPE_ABSOLUTE), new Space(0.0, Space.TYPE_ABSOLUTE));
    public static final PointRelative ZERO_RELATIVE = new PointRelative(new Space(0.0, Space.TYPE_RELATIVE), new Space(0.0, Space.TYPE_RELATIVE));

    private final Space x;
    private final Space y;

    public PointRelative(Space x, Space y) {
        this.x = x;
        this.y = y;
    }

    public Space getX() {
        return x;
    }

    public Space getY() {
        return y;
    }


    public class PointState extends ContainerState {
        public final Space.SpaceState x;
        public final Space.SpaceState y;

        /**
         * Takes a snapshot of each axis of the enclosing point when constructed, so the state
         * holds copied per-axis values rather than live references.
         */
        protected PointState() {
            super();
            x = getX().getState();
            y = getY().getState();
        }
    }

    public class PointChanges extends ContainerChanges {
        public final Space.SpaceChanges x;
        public final Space.SpaceChanges y;

        protected PointChanges(PointState s) {
            super(null, null);
            x = getX().getChanges(s.x);
            y = getY().getChanges(s.y);
        }

        @Override
        public boolean hasChanged() {
            // Reports a change if the base container does or if either axis differs from its
            // snapshot; one changed axis is enough.
            return super.hasChanged() || x.hasChanged() || y.hasChanged();
        }

    }

    @Override
    protected StateContainer.ContainerState initState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public PointState getState() {
        return new PointState();
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState prevState, State.ItemState newState) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public PointChanges getChanges(PointState prevState) {
        return new PointChanges(prevState);
    }

    public static PointRelative relative(double x, double y) {
        return new PointRelative(
            new Space(x,Space.TYPE_RELATIVE),
            new Space(y, Space.TYPE_RELATIVE)
        );
    }


    public static PointRelative absolute(double x, double y) {
        return new PointRelative(
            new Space(x,Space.TYPE_ABSOLUTE),
            new Space(y, Space.TYPE_ABSOLUTE)
        );
    }

}

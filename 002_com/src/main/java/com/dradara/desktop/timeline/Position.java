/*
 * Gives a timeline position an integer index and supports snapshot and diff in the same pattern as
 * the other state groups: PositionState copies the index when built, and PositionChanges subtracts
 * a snapshot's index from the current one.
 */
package com.dradara.desktop.timeline;

import org.cydebex.core.state.StateGroup;

public class Position
        extends StateGroup {

    private final int index;

    /**
     * The byte argument is ignored and index is set to 0; the public constructor routes here.
     */
    private Position(byte nul) {
        this.index = 0;
    }

    public Position() {
        this((byte) 0);
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object obj) {
        // Positions compare by index alone; other objects fall back to the superclass equality.
        if (obj instanceof Position) {
            Position group = (Position) obj;
            if (getIndex() == group.getIndex()) {
                return true;
            }
            return false;
        }
        return super.equals(obj);
    }

    private static ContainerState createContainerState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected ItemChanges initChanges(ItemState state, ItemState lastState) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public class PositionState
            extends ContainerState {

        public final int index;

        protected PositionState() {
            super();
            this.index = getIndex();
        }
    }

    public final class PositionChanges
            extends ContainerChanges {

        public final int index;

        protected PositionChanges(PositionState state) {
            super(null, null);
            // Current minus snapshot: a current index of 3 and a snapshot of 1 give 2, while equal
            // indexes give 0, which hasChanged reads as unchanged.
            this.index = getState().index - state.index;
        }

        @Override
        public final boolean hasChanged() {
            if (super.hasChanged() || this.index != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public PositionState getState() {
        return new PositionState();
    }

    public final PositionChanges changesFrom(PositionState lastState) {
        return new PositionChanges(lastState);
    }

    @Override
    protected ItemState initState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

/*
 * A bounding box held as a state container with two LandPointState children, min and max, which
 * are registered as child states in the constructor. BoundsItemState gathers a snapshot from each
 * child. BoundsChanges asks each child for its own changes between the matching snapshots and
 * reports a change if the container or either corner changed. Coordinates pass through the
 * children's setters, so they are clamped there.
 */
package com.dradara.map.state.geo;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;

public class BoundsState extends StateContainer {

    private final LandPointState min = new LandPointState();

    private final LandPointState max = new LandPointState();

    public BoundsState() {
        super();
        // Both corners are registered as child states of this container.
        addChildState(min, max);
    }

    private BoundsState(Double latMin, Double lonMin, Double latMax, Double lonMax) {
        // Calls this() first so the corners are registered before their coordinates are set. Null
        // coordinates become 0.0 in LandPointState.
        this();
        min.setCoords(latMin, lonMin);
        max.setCoords(latMax, lonMax);
    }

    public LandPointState getMin() {
        return min;
    }

    public LandPointState getMax() {
        return max;
    }

    /**
     * The Double overloads receive the getters' values. If the bounds are empty, null corners
     * become 0.0, so empty bounds copy as (0,0) to (0,0). Values outside the map range are clamped
     * by the children.
     */
    public void set(LonLatBounds bounds) {
        getMin().setLat(bounds.getLatMin());
        getMin().setLon(bounds.getLonMin());
        getMax().setLat(bounds.getLatMax());
        getMax().setLon(bounds.getLonMax());
    }

    private void setRange(Double latMin, Double lonMin, Double latMax, Double lonMax) {
        getMin().setCoords(latMin, lonMin);
        getMax().setCoords(latMax, lonMax);
    }

    public class BoundsItemState extends StateContainer.ContainerState {
        public final LandPointState.LandPointItemState minState;
        public final LandPointState.LandPointItemState maxState;

        /**
         * Each child's snapshot is taken at construction through its own getState().
         */
        protected BoundsItemState() {
            minState = BoundsState.this.getMin().getState();
            maxState = BoundsState.this.getMax().getState();
        }
    }

    public final class BoundsChanges extends StateContainer.ContainerChanges {
        public final LandPointState.LandPointChanges minChanges;
        public final LandPointState.LandPointChanges maxChanges;

        public BoundsChanges(BoundsItemState prevState, BoundsItemState targetState) {
            super(prevState, targetState);
            // Each corner's changes come from that child's changesBetween applied to the matching
            // pair of snapshots, so both arguments must be BoundsItemState.
            minChanges = BoundsState.this.getMin().changesBetween(prevState.minState, targetState.minState);
            maxChanges = BoundsState.this.getMax().changesBetween(prevState.maxState, targetState.maxState);
        }

        @Override
        public final boolean hasChanged() {
            // A change in the container base, the min corner, or the max corner counts as a
            // change.
            return super.hasChanged() || minChanges.hasChanged() || maxChanges.hasChanged();
        }
    }

    @Override
    protected State.ItemState initState() {
        return new BoundsItemState();
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState prevState, State.ItemState targetState) {
        // The casts expect snapshots produced by initState. Any other type throws
        // ClassCastException.
        return new BoundsChanges((BoundsItemState) prevState, (BoundsItemState) targetState);
    }

    private BoundsState.BoundsItemState createState() {
        return new BoundsItemState();
    }

    private BoundsState.BoundsChanges computeChanges(State.ItemState prevState, State.ItemState targetState) {
        return (BoundsState.BoundsChanges) super.getChanges(prevState, targetState);
    }

    @Override
    public State.ItemChanges getChanges(State.ItemState prevState, State.ItemState targetState) {
        return (BoundsState.BoundsChanges) super.getChanges(prevState, targetState);
    }

    @Override
    public BoundsState.BoundsItemState getState() {
        return (BoundsState.BoundsItemState) super.getState();
    }

}

/*
 * Holds a rectangular area as two child LandPoints, registered with the StateContainer so that
 * they take part in its snapshots and change reports. setBounds puts the minimum latitude and
 * longitude into first and the maximum into second. CornerState captures both points' current
 * states, and BoundsChanges compares two such captures point by point.
 */
package com.dradara.geo.state2;

import org.cydebex.core.state.IState;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;

public final class BoundsState extends StateContainer {

    private final LandPoint first = new LandPoint();
    private final LandPoint second = new LandPoint();

    public BoundsState() {
        addChildState(first, second);
    }

    private BoundsState(Double firstLat, Double firstLon, Double secondLat, Double secondLon) {
        this();
        first.setLatLon(firstLat, firstLon);
        second.setLatLon(secondLat, secondLon);
    }

    public LandPoint getFirst() {
        return first;
    }

    public LandPoint getSecond() {
        return second;
    }

    /**
     * For an empty bounds object the null getters reach LandPoint's clamp, which maps null to 0,
     * so those coordinates become 0 rather than staying unchanged.
     */
    public void setBounds(LonLatBounds bounds) {
        first.setLat(bounds.getLatMin());
        first.setLon(bounds.getLonMin());
        second.setLat(bounds.getLatMax());
        second.setLon(bounds.getLonMax());
    }

    public void setCoordinates(Double firstLat, Double firstLon, Double secondLat, Double secondLon) {
        first.setLatLon(firstLat, firstLon);
        second.setLatLon(secondLat, secondLon);
    }

    public final class CornerState extends ContainerState {

        public final LandPoint.LandPointState firstState;
        public final LandPoint.LandPointState secondState;

        /**
         * The snapshots are taken at construction and hold final values, so a CornerState keeps
         * the points as they were at that moment.
         */
        protected CornerState() {
            firstState = getFirst().currentState();
            secondState = getSecond().currentState();
        }
    }

    public final class BoundsChanges extends org.cydebex.core.state.StateContainer.ContainerChanges {

        public final LandPoint.LandPointChanges firstChanges;
        public final LandPoint.LandPointChanges secondChanges;

        public BoundsChanges(CornerState curState, CornerState prevState) {
            super(curState, prevState);
            // Both arguments must be CornerState instances, as produced by initState, since their
            // per-point snapshots are paired here.
            firstChanges = getFirst().changesBetween(curState.firstState, prevState.firstState);
            secondChanges = getSecond().changesBetween(curState.secondState, prevState.secondState);
        }

        @Override
        public final boolean hasChanged() {
            // Reports a change if the container itself or either corner moved; for example, moving
            // only second by 0.5 in latitude gives secondChanges.latDelta 0.5 and true.
            if (!super.hasChanged() && !firstChanges.hasChanged() && !secondChanges.hasChanged()) return false;
            return true;
        }
    }

    private CornerState newState() {
        return new CornerState();
    }

    @Override
    protected final State.ItemChanges initChanges(ItemState curState, ItemState prevState) {
        return new BoundsChanges((CornerState) curState, (CornerState) prevState);
    }

    private CornerState currentState() {
        return (CornerState) super.getState();
    }

    private BoundsChanges changesBetween(ItemState curState, ItemState prevState) {
        return (BoundsChanges) super.getChanges(curState, prevState);
    }

    @Override
    protected final State.ItemState initState() {
        return new CornerState();
    }

    @Override
    public final State.ItemState getState() {
        return (CornerState) super.getState();
    }

    @Override
    public final State.ItemChanges getChanges(ItemState curState, ItemState prevState) {
        return (BoundsChanges) super.getChanges(curState, prevState);
    }
}

/*
 * Groups a time period with a position in it as one state group. getState captures both into a
 * PeriodPositionState. PeriodPositionChanges reports a change when the container, the period
 * comparison or the position comparison does. clampPosition limits the position to the closed
 * range from the period start to start plus duration and writes the result into the same Time
 * object.
 */
package com.dradara.desktop.canvas;

import org.cydebex.core.state.Period;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.StateGroup;
import org.cydebex.core.state.Time;

/**
 Группа период/позиция.
 */
public final class PeriodPositionGroup extends StateGroup {

    private Period period;
    private Time position;

    private PeriodPositionGroup(Period period, Time position) {
        this.period = period;
        this.position = position;
    }

    private PeriodPositionGroup(Period period) {
        // The position is created from the period's start.
        this(period, new Time(period.getStart()));
    }

    public PeriodPositionGroup() {
        this(new Period(), new Time());
    }

    public final Period getPeriod() {
        return period;
    }

    /**
     * Replaces the period object; the position is not clamped to it here.
     */
    public final void setPeriod(Period period) {
        this.period = period;
    }

    public final void setPosition(long time) {
        // Replaces the Time object instead of writing into it, so a reference obtained earlier
        // from getPosition does not see the new time.
        this.position = new Time(time);
    }

    public final Time getPosition() {
        return position;
    }

    /**
     * Example: start 100 and duration 50 give the range 100 to 150; a position of 40 becomes 100,
     * and 170 becomes 150.
     */
    private void clampPosition() {
        long posTime = getPosition().get();
        posTime = Math.max(posTime, getPeriod().getStart().get());
        posTime = Math.min(posTime, getPeriod().getStart().get() + getPeriod().getDuration().get());
        getPosition().set(posTime);
    }

    private static StateContainer.ContainerState newContainerState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected final State.ItemChanges initChanges(State.ItemState state, State.ItemState state1) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public final class PeriodPositionChanges extends StateContainer.ContainerChanges {
        /**
         Изменения всех детей.
         */
        public Period.PeriodChanges periodChanges;
        public Time.TimeChanges positionChanges;

        public PeriodPositionChanges() {
            super(null, null);
        }

        @Override
        public final boolean hasChanged() {
            // Short-circuits: later parts are not queried once an earlier one reports a change.
            return super.hasChanged()
                    || periodChanges.hasChanged()
                    || positionChanges.hasChanged();
        }
    }

    public class PeriodPositionState extends StateContainer.ContainerState {
        /**
         Состояние дочерних элементов.
         */
        public final Period.PeriodState periodState;
        public final Time.TimeState positionState;

        /**
         * Reads the period, then the position, as they are set at construction time.
         */
        protected PeriodPositionState() {
            super();
            this.periodState = getPeriod().getState();
            this.positionState = getPosition().getState();
        }
    }

    @Override
    public final PeriodPositionState getState() {
        return new PeriodPositionState();
    }

    private PeriodPositionChanges createChanges(PeriodPositionGroup group) {
        var state = group == null ? getState() : group.getState();
        var changes = new PeriodPositionChanges();
        return changes;
    }

    private PeriodPositionChanges createChanges(PeriodPositionState state) {
        if (state == null) {
            state = getState();
        }
        var changes = new PeriodPositionChanges();
        return changes;
    }

    @Override
    protected final State.ItemState initState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

/*
 * Represents a span of time as a state container whose two children, a Time start and a Duration,
 * are registered with addChildState and tracked together. PeriodState snapshots both children and
 * can rebuild a standalone Period from them, while PeriodChanges compares the child snapshots. The
 * end time is computed as start plus duration rather than stored, and set and calculate write
 * straight into the existing children.
 */
package org.cydebex.core.state;

/**
 * Период во времени: начало и продолжительность.
 * <p>
 * Значения начала и продолжительности изменяемые.
 */

public class Period extends StateContainer implements IPeriod {

    public class PeriodState extends ContainerState {

        public final Time.TimeState start;
        public final Duration.DurationState duration;

        protected PeriodState() {
            super();
            start = getStart().getState();
            duration = getDuration().getState();
        }

        private Period mToPeriod;

        /**
         * Built lazily from the snapshot values and cached, so repeated calls return the same
         * mutable Period and changing it affects every later caller of toPeriod on this snapshot.
         */
        public Period toPeriod() {
            if (mToPeriod == null) {
                mToPeriod = new Period(start.value, duration.value);
            }
            return mToPeriod;
        }

    }

    public class PeriodChanges extends ContainerChanges {

        public final Time.TimeChanges start;
        public final Duration.DurationChanges duration;

        public PeriodChanges(PeriodState state, PeriodState otherState) {
            super(state, otherState);

            start = getStart().getChanges(state.start, otherState.start);
            duration = getDuration().getChanges(state.duration, otherState.duration);
        }

        @Override
        public boolean hasChanged() {
            if (super.hasChanged()) {
                return true;
            }

            if (duration.hasChanged()) {
                return true;
            }

            if (start.hasChanged()) {
                return true;
            }

            return false;
        }

    }

    private final Time mStart;

    private final Duration mDuration;

    /**
     * The given Time and Duration become the children themselves, not copies, so outside code
     * holding them also changes this period.
     */
    public Period(Time start, Duration duration) {
        mStart = start;
        mDuration = duration;
        addChildState(mStart, mDuration);
    }

    public Period(long startTime, long duration) {
        this(new Time(startTime), new Duration(duration));
    }

    public Period() {
        this(0L, 0L);
    }

    public Period(PeriodState periodState) {
        this(periodState.start.value, periodState.duration.value);
    }

    /**
     * Copies the other period's numbers into new children, so the two periods stay independent.
     */
    public Period(Period period) {
        this(period.getStartTime(), period.getDuration().get());
    }

    // region public getters

    @Override
    public Time getStart() {
        return mStart;
    }

    @Override
    public Duration getDuration() {
        return mDuration;
    }

    // endregion

    // region public methods


    public void set(long start, long duration) {
        getStart().set(start);
        getDuration().set(duration);
    }

    public void set(Period period) {
        set(period.getStartTime(), period.getDuration().get());
    }

    /**
     * Сброс настроек
     */
    public void clean() {
        getStart().clean();
        getDuration().clean();
    }

    @Override
    public long getStartTime() {
        return getStart().get();
    }

    @Override
    public long getEndTime() {
        // Computed on each call, for example start 100 and duration 50 give 150.
        return getStartTime() + getDuration().get();
    }

    public Period calculate(long currentPosition) {
        long startTime, duration;

        // Makes the period span from its current start to the given position. With start 100:
        // position 130 gives start 100 and duration 30, position 80 gives start 80 and duration
        // 20, and position 100 gives start 100 and duration 0. The else branch moves the start, so
        // a later call measures from the new start.
        if (currentPosition > getStartTime()) {
            startTime = getStartTime();
            duration = currentPosition - getStartTime();
        } else {
            startTime = currentPosition;
            duration = getStartTime() - currentPosition;
        }

        getStart().set(startTime);
        getDuration().set(duration);

        return this;
    }

    public boolean isRange(long position) {
        // Half-open range: with start 100 and duration 50, 100 and 149 are inside and 150 is not;
        // a zero duration contains nothing.
        if (position < getStartTime() || position >= getEndTime()) {
            return false;
        }

        return true;
    }

    public boolean isRange(Time time) {
        if (time.get() < getStartTime() || time.get() >= getEndTime()) {
            return false;
        }

        return true;
    }

    // endregion

    // region State


    @Override
    protected ContainerState initState() {
        return new PeriodState();
    }

    @Override
    public PeriodState getState() {
        return (PeriodState) super.getState();
    }

    @Override
    protected ItemChanges initChanges(ItemState state, ItemState otherState) {
        return new PeriodChanges((PeriodState) state, (PeriodState) otherState);
    }

    @Override
    public PeriodChanges getChanges(ItemState state, ItemState otherState) {
        return (PeriodChanges) super.getChanges(state, otherState);
    }

    // endregion

    // region object methods

    @Override
    public String toString() {
        return String.format("Period@%s[time=%s;duration=%s]", hashCode(), getStart().get(), getDuration().get());
    }

    // endregion


}

/*
 * Represents a time span as a start Time and a Duration, registered as child states of a container
 * so that snapshots and change reports cover both. The end is derived as start plus duration.
 * isRange treats the span as half-open: the start is inside and the end is not. PeriodState
 * captures the two child snapshots, and PeriodChanges builds child change reports from them,
 * reporting a change when the container or either child does. calculate reshapes the span in place
 * so that it runs between its start and a given time.
 */
package org.cydebex.core.state;

public class Period extends StateContainer implements IPeriod {

    private final Time mStart;
    private final Duration mDuration;

    public Period() {
        this(0, 0);
    }

    /**
     * Создать конструктор основывающийся на других состояниях
     */
    public Period(Time start, Duration duration) {
        this.mStart = start;
        this.mDuration = duration;
        // Registration ties the two children into this container; the getters return these same
        // objects, so changing them through getStart or getDuration changes this period.
        addChildState(mStart, mDuration);
    }

    /**
     * Собственный конструктор на полях time & duration
     */
    public Period(long startTime, long duration) {
        this(new Time(startTime), new Duration(duration));
    }

    public Period(PeriodState state) {
        // Copies the captured values into newly built children, so the new period does not share
        // state with the one that was snapshotted.
        this(state.start.value, state.duration.value);
    }

    public Period(Period baseObj) {
        this(baseObj.getStartTime(), baseObj.getDuration().get());
    }

    public Time getStart() {
        return mStart;
    }

    public Duration getDuration() {
        return mDuration;
    }

    public void set(long startTime, long duration) {
        getStart().set(startTime);
        getDuration().set(duration);
    }

    public void set(Period period) {
        set(period.getStartTime(), period.getDuration().get());
    }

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
        return getStartTime() + getDuration().get();
    }

    public Period calculate(long time) {
        long start;
        long duration;

        // Keeps the earlier point as the start and the gap as the duration: with start 100, time
        // 150 gives start 100 and duration 50, while time 40 gives start 40 and duration 60. A
        // time equal to the start gives duration 0.
        if (time > getStartTime()) {
            start = getStartTime();
            duration = time - getStartTime();
        } else {
            start = time;
            duration = getStartTime() - time;
        }

        // Mutates this period and returns it, so the result is not a copy.
        getStart().set(start);
        getDuration().set(duration);

        return this;
    }

    public boolean isRange(long time) {

        // Half-open check: with start 100 and duration 50, time 100 is in range and time 150 is
        // not; a zero duration contains no time at all.
        if (time >= getStartTime() && time < getEndTime()) {
            return true;
        }

        return false;
    }

    public boolean isRange(Time time) {

        if (time.get() >= getStartTime() && time.get() < getEndTime()) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return String.format("Period@%s[time=%s;duration=%s]", hashCode(), getStart().get(), getDuration().get());
    }

    @Override
    protected ContainerState initState() {
        return new PeriodState();
    }

    @Override
    public PeriodState getState() {
        return (PeriodState) super.getState_2();
    }

    @Override
    public State.ItemState getState_2() {
        return getState();
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new PeriodChanges((PeriodState) oldState, (PeriodState) newState);
    }

    @Override
    public PeriodChanges getChanges(ItemState oldState, ItemState newState) {
        return (PeriodChanges) super.getChanges(oldState, newState);
    }

    public class PeriodState extends ContainerState {
        public final Time.TimeState start;
        public final Duration.DurationState duration;

        protected PeriodState() {
            super();
            this.start = getStart().getState();
            this.duration = getDuration().getState();
        }

        /**
         * Built lazily on the first toPeriod call and reused afterwards, so repeated calls return
         * the same Period object.
         */
        private Period mToPeriod;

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

        public PeriodChanges(PeriodState oldState, PeriodState newState) {
            super(oldState, newState);
            // Each child's own getChanges builds its report, comparing only that child's captured
            // snapshots.
            this.start = getStart().getChanges(oldState.start, newState.start);
            this.duration = getDuration().getChanges(oldState.duration, newState.duration);
        }

        public boolean hasChanged() {
            if (!super.hasChanged() && !duration.hasChanged() && !start.hasChanged()) {
                return false;
            }
            return true;
        }
    }
}

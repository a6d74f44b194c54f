package com.dradara.sdk.state;

import lombok.Getter;
import org.cydebex.core.state.Duration;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.StateGroup;

/**
 * Интервал времени: начало (<code>start</code>) и длина (<code>duration</code>).
 */
public class old_Period extends StateGroup {

    /**
     * Время начала интервала
     */
    @Getter
    private final old_Time start;

    /**
     * Длина интервала.
     */
    @Getter
    private final Duration duration;

    /**
     * Конструктор по начальным значениям
     *
     * @param defStart значение для <code>start</code>
     * @param defDur   значение для <code>duration</code>
     */
    public old_Period(long defStart, long defDur) {
        // Start is created in UTC. Both parts hold values only and share no objects with the
        // caller.
        start = new old_Time(defStart);
        duration = new Duration(defDur);
    }

    public old_Period(old_Time start, Duration duration) {
        // Copies the numbers into new children, so later changes to the arguments do not affect
        // this period.
        this(start.get(), duration.get());
    }

    public old_Period() {
        this(0, 0);
    }

    /**
     * Конструктор по состоянию
     *
     * @param state состояние периода
     */
    public old_Period(PeriodState state) {
        this(state.start.value, state.duration.value);
    }

    public old_Period(old_Period period) {
        this(period.getStartTime(), period.getDuration().get());
    }

    public void set(old_Period period) {
        // Copies values into the existing children instead of replacing them.
        getStart().set(period.getStartTime());
        getDuration().set(period.getDuration());
    }

    /**
     * Возвращает время, с которого начинается интервал.
     *
     * @return время начала
     */
    public long getStartTime() {
        return getStart().get();
    }

    /**
     * Возвращает время, до которого длится период
     *
     * @return время конца периода
     */
    public long getEndTime() {
        // Start 1000 with duration 500 gives an end of 1500.
        return getStartTime() + getDuration().get();
    }

    /**
     * Пересчитывает начало и длительность так, чтобы интервал лежал между
     * текущим началом и указанным временем.
     *
     * @param end время конца
     * @return объект по указателю <code>this</code>
     */
    public old_Period calculate(long end) {
        // Start becomes the earlier of the current start and end, and duration becomes the gap
        // between them, so duration is never negative.
        long startVal = end;
        long durationVal = 0;
        if (end > getStartTime()) {
            startVal = getStartTime();
            durationVal = end - getStartTime();
        } else {
            // Start 1000 with end 400 gives start 400 and duration 600. An end equal to start
            // gives duration 0.
            durationVal = getStartTime() - end;
        }
        getStart().set(startVal);
        getDuration().set(durationVal);
        return this;
    }

    @Override
    public String toString() {
        return String.format("Period@%s[time=%s;duration=%s]", hashCode(), getStart().get(), getDuration().get());
    }

    /**
     * Состояние {@link old_Period} для {@link old_Period#getState()}
     */
    public class PeriodState extends ContainerState {

        public final old_Time.TimeState start;
        public final Duration.DurationState duration;

        protected PeriodState() {
            super();
            // Snapshot of both children taken at construction time.
            start = old_Period.this.getStart().getState();
            duration = old_Period.this.getDuration().getState();
        }
    }

    /**
     * Отличия состояния {@link old_Period}.
     */
    public class PeriodChanges extends ContainerChanges {

        public final old_Time.TimeChanges start;
        public final Duration.DurationChanges duration;

        public PeriodChanges(PeriodState oldState) {
            super(null, null);
            start = null;
            duration = null;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || duration.hasChanged() || start.hasChanged();
        }
    }

    @Override
    public PeriodState getState() {
        return new PeriodState();
    }

    public PeriodChanges getChanges(old_Period oldPeriod) {
        // A null oldPeriod uses the current state as the baseline.
        return oldPeriod == null ? new PeriodChanges(getState()) : new PeriodChanges(oldPeriod.getState());
    }

    public PeriodChanges getChanges(PeriodState oldState) {
        return new PeriodChanges(oldState);
    }

    @Override
    protected StateContainer.ContainerState initState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState state, State.ItemState oldState) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

package org.cydebex.core.state;

/**
 * Период
 * <p>
 * Определяет время и продолжительность
 */
public class Period extends StateContainer implements IPeriod {

    private final Time start;
    private final Duration duration;

    @Override
    public PeriodChanges getChanges(ItemState state, ItemState cacheState) {
        return (PeriodChanges) super.getChanges(state, cacheState);
    }

    public class PeriodChanges extends ContainerChanges {

        public final Time.TimeChanges start;
        public final Duration.DurationChanges duration;

        public PeriodChanges(PeriodState state, PeriodState cacheState) {
            super(state, cacheState);
            // Child changes come from this Period's own start and duration, even though the two
            // states passed in may belong to another instance.
            this.start = getStart().getChanges(state.start, cacheState.start);
            this.duration = getDuration().getChanges(state.duration, cacheState.duration);
        }

        public boolean hasChanged() {
            return super.hasChanged()
                    || duration.hasChanged()
                    || start.hasChanged();
        }
    }

    public class PeriodState extends ContainerState {

        public final Time.TimeState start;
        public final Duration.DurationState duration;

        private Period cachedPeriod;

        protected PeriodState() {
            super();
            this.start = getStart().getState();
            this.duration = getDuration().getState();
        }

        public Period toPeriod() {
            if (cachedPeriod == null) {
                // The Period is built once per state object and reused afterwards, so callers
                // share one instance.
                cachedPeriod = new Period(start.value, duration.value);
            }
            return cachedPeriod;
        }
    }

    public PeriodState getState() {
        return (PeriodState) super.getState();
    }

    @Override
    protected ContainerState initState() {
        return new PeriodState();
    }

    @Override
    protected ItemChanges initChanges(ItemState state, ItemState cacheState) {
        return new PeriodChanges((PeriodState) state, (PeriodState) cacheState);
    }

    public Period(Time start, Duration duration) {
        this.start = start;
        this.duration = duration;

        addChildState(this.start, this.duration);
    }

    public Period(long startTime, long duration) {
        this(new Time(startTime), new Duration(duration));
    }

    public Period() {
        this(0, 0);
    }

    public Period(PeriodState state) {
        this(state.start.value, state.duration.value);
    }

    public Period(Period other) {
        this(other.getStartTime(), other.getDuration().get());
    }

    @Override
    public Time getStart() {
        return start;
    }

    @Override
    public Duration getDuration() {
        return duration;
    }

    /**
     * Установить параметры периода
     *
     * @param offsetTime - время смещения от нулевой отметки (мс)
     * @param duration   - продолжительность (мс)
     */
    public void set(long offsetTime, long duration) {
        /*
         * пример расчета:
         * offsetTime = 120000 (2 минуты)
         * duration = 600000 (10 минут)
         *
         * время начала -> 120000
         * время окончания -> 720000 (12 минута)
         *
         */
        getStart().set(offsetTime);
        getDuration().set(duration);
    }

    public void set(Period period) {
        set(period.getStartTime(), period.getDuration().get());
    }

    public void clean() {
        getStart().clean();
        getDuration().clean();
    }

    /**
     * Время начала периода
     *
     * @return значение в мс
     */
    @Override
    public long getStartTime() {
        return getStart().get();
    }

    /**
     * Время окончания периода
     *
     * @return значение в мс
     */
    @Override
    public long getEndTime() {
        // End is start plus duration, e.g. 120000 + 600000 = 720000.
        return getStartTime() + getDuration().get();
    }

    /**
     * Просчитать период. Второй параметр, будет время окончания.
     * Рассчет будет от нулевого параметра.
     *
     * @param endTime - второй (последний) параметр определяющий диапазон
     */
    public Period calculate(long endTime) {
        long startTime, duration;

        // Orders the two points so duration is never negative: with start 5000 and end 2000, start
        // becomes 2000 and duration 3000.
        if (endTime > getStartTime()) {
            startTime = getStartTime();
            duration = endTime - getStartTime();
        } else {
            startTime = endTime;
            duration = getStartTime() - endTime;
        }

        getStart().set(startTime);
        getDuration().set(duration);

        return this;
    }

    /**
     * Можно ли вместить время в период
     *
     * @param time - мс
     * @return true - можно вместить
     */
    public boolean isRange(long time) {
        // Half-open range: start is inside, end is not; a zero duration contains no time.
        return time >= getStartTime() && time < getEndTime();
    }

    /**
     * Можно ли вместить время в период
     *
     * @param time - время в мс
     * @return true - можно вместить
     */
    public boolean isRange(Time time) {
        return time.get() >= getStartTime() && time.get() < getEndTime();
    }

    @Override
    public String toString() {
        return String.format("Period@%s[time=%s;duration=%s]",
                hashCode(),
                getStart().get(),
                getDuration().get());
    }
}

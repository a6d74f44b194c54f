/*
 * A period that also carries a position, a Time child whose value is kept between start and start
 * + duration and moves with the period start. The position's Time uses a BetweenValue, which
 * clamps on every read and write. Each time the start's session number changes, it also shifts the
 * stored value by how far the start moved.
 */
package org.cydebex.core.state;

/**
 * Позиция в периоде
 */
public class PeriodPosition extends Period implements IPeriodPosition {

    private final Time time;

    public Time getTime() {
        return time;
    }

    /**
     * Examples with start 100 and duration 50: 30 gives 100, 200 gives 150, 120 stays 120, and
     * null gives 100. The end is inclusive here.
     */
    private long clampToPeriod(Long timeLong) {
        long start = getStart().getZeroIfNull();
        if (timeLong == null) {
            return start;
        }

        long end = start + getDuration().get();
        if (timeLong < start) {
            return start;
        } else if (timeLong > end) {
            return end;
        } else {
            return timeLong;
        }
    }

    public class BetweenValue extends LongValue {

        private long lastStart = -1;

        private long lastSession = -1;

        public BetweenValue(Time baseTime) {
            super(baseTime, 0L, 0L);
        }

        @Override
        public Long get() {
            long session = getStart().getSession();
            if (lastSession != session) {
                lastSession = session;
                long start = getStart().getZeroIfNull();
                // On the first read lastStart is -1, so it takes the current start and no shift is
                // applied.
                if (lastStart < 0) {
                    lastStart = start;
                }

                // shift the stored position together with the period start
                long startDifference = lastStart - start;
                lastStart = start;
                if (startDifference != 0) {
                    super.set(super.get() - startDifference);
                }
            }
            return clampToPeriod(super.get());
        }

        @Override
        public boolean set(Long value) {
            return super.set(clampToPeriod(value));
        }
    }

    public PeriodPosition(Time start, Duration duration) {
        super(start, duration);
        // initValue supplies a BetweenValue, so the position starts at the period start and is
        // clamped from then on.
        this.time = new Time(getStart().getZeroIfNull()) {
            @Override
            protected LongValue initValue() {
                return new BetweenValue(this);
            }
        };

        addChildState(this.time);
    }

    public PeriodPosition() {
        this(new Time(), new Duration());
    }

}

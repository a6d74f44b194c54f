/*
 * Extends a period with a third child Time, a position clamped to the period's bounds that follows
 * the start when it moves. The position's value is a BetweenValue, which clamps on every set and
 * get and applies start shifts lazily when read.
 */
package org.cydebex.core.state;

public class PeriodPosition extends Period implements IPeriodPosition {

    public PeriodPosition(Time start, Duration duration) {
        super(start, duration);

        addChildState(mTime);
    }

    public PeriodPosition() {
        this(new Time(), new Duration());
    }

    /**
     * Field initializers run after the super constructor, so the start child already exists here;
     * the constructor body then registers this child.
     */
    private final Time mTime = new Time(getStart().getZeroIfNull()) {
        @Override
        protected LongValue initValue() {
            return new BetweenValue(this);
        }
    };

    /**
     * Clamps into start to start plus duration with both ends inclusive, unlike the half-open
     * isRange: with start 100 and duration 50, null gives 100, 90 gives 100 and 170 gives 150.
     */
    private long fixTime(Long val) {
        long start = getStart().getZeroIfNull();

        if (val == null) {
            return start;
        }

        long end = start + getDuration().get();
        if (val < start) {
            return start;
        }

        if (val > end) {
            return end;
        }

        return val;
    }

    /**
     * Значение, ограниченное границами периода и сдвигаемое вместе с его началом.
     */
    public class BetweenValue extends LongValue {

        private long mSavedStartSession = -1;
        private long mSavedStartTime = -1;

        public BetweenValue(Time time) {
            super(time, 0L, 0L);
        }

        @Override
        public Long get() {

            long session = getStart().getSession();

            // The initial -1 session forces this branch on the first read, which only records the
            // start. Later, if the start moved from 100 to 130, the stored position is shifted by
            // 30 before clamping.
            if (mSavedStartSession != session) {

                mSavedStartSession = session;

                long startTime = getStart().getZeroIfNull();

                if (mSavedStartTime < 0) {
                    mSavedStartTime = startTime;
                }

                long diff = mSavedStartTime - startTime;
                mSavedStartTime = startTime;

                if (diff != 0L) {
                    super.set(super.get() - diff);
                }

            }

            return fixTime(super.get());
        }

        @Override
        public boolean set(Long val) {
            return super.set(fixTime(val));
        }
    }

    @Override
    public Time getTime() {
        return mTime;
    }

}

/*
 * Holds a signed offset in milliseconds as one long value. It has helpers that step the offset by
 * one second and convert to and from whole-second strings. Snapshots copy the millisecond value
 * into a final field, and diffs compare two snapshots by their millisecond difference.
 */
package com.dradara.devicestate;

import org.cydebex.core.state.LongValue;
import org.cydebex.core.state.State;

public class TimeOffset extends State {
    private static final long MILLIS = 1000L;

    private final LongValue value = new LongValue(this, null, 0L);

    public TimeOffset(byte unused) {
        // Sets 0 so the value holds a number from construction; the byte argument is not read.
        value.set(0L);
    }

    public TimeOffset() {
        this((byte) 0);
    }

    public long get() {
        return value.get();
    }

    public void set(long value) {
        this.value.set(value);
    }

    public void set(TimeOffset other) {
        set(other.get());
    }

    private void incrementSecond() {
        set(get() + MILLIS);
    }

    private void decrementSecond() {
        set(get() - MILLIS);
    }

    /**
     * Null counts as 0, and the division truncates toward zero. For example, 90500 gives "90" and
     * -1500 gives "-1". The result is narrowed to int before it is turned into a string.
     */
    public static String toSecondsString(Long offset) {
        return String.valueOf((int) ((offset != null ? offset : 0L) / MILLIS));
    }

    /**
     * Any input that cannot be parsed gives 0, including null or "1.5". Otherwise the seconds are
     * scaled to milliseconds, so "90" gives 90000.
     */
    public static long parseSeconds(String seconds) {
        long result = 0L;
        try {
            result = Long.parseLong(seconds);
        } catch (Exception ignored) {}
        return result * MILLIS;
    }

    @Override
    public String toString() {
        // The hash code is joined into the format string itself, so only the single %s is filled,
        // with the millisecond value.
        return String.format("Offset@" + hashCode() + "[%s]", get());
    }

    @Override
    protected ItemState initState() {
        return new TimeOffsetState();
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        TimeOffsetState oState = (TimeOffsetState) oldState;
        TimeOffsetState vState = (TimeOffsetState) newState;

        return new TimeOffsetChanges(oState, vState);
    }

    @Override
    public TimeOffsetState getState() {
        return (TimeOffsetState) super.getState();
    }

    public final TimeOffset.TimeOffsetChanges newChanges(ItemState oldState, ItemState newState) {
        return (TimeOffset.TimeOffsetChanges) super.getChanges(oldState, newState);
    }

    public final class TimeOffsetChanges extends ItemChanges {
        public final long millisDelta;

        protected TimeOffsetChanges(TimeOffsetState oldState, TimeOffsetState newState) {
            super(oldState, newState);
            // The delta is old minus new, so moving from 1000 to 3000 gives -2000.
            millisDelta = oldState.millis - newState.millis;
        }

        @Override
        public final boolean hasChanged() {
            return super.hasChanged() || (millisDelta != 0);
        }
    }

    public class TimeOffsetState extends ItemState {
        public final long millis;

        protected TimeOffsetState() {
            super();
            millis = TimeOffset.this.get();
        }

        @Override
        public String toString() {
            return String.format("OffsetState[%s]", this.millis);
        }
    }

    @Override
    public ItemChanges getChanges(ItemState oldState, ItemState newState) {
        // Routes through newChanges so the result is always the typed TimeOffsetChanges.
        return newChanges(oldState, newState);
    }

}

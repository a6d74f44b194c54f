/*
 * Keeps five observable values: three integer counters plus the URL and message of the last error,
 * held in cydebex value holders bound to this container. initState snapshots all five into
 * OSMVectorSourceStatusState. initChanges compares two such snapshots into per-counter differences
 * and a flag that is set when either error string changed. createChanger returns a Changer bound
 * to this status.
 */
package com.dradara.sdk.vector;

import org.cydebex.core.state.IntegerValue;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateChanger;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.StringValue;

/**
 * Observable counters and the last error of a source, tracked through the cydebex state framework.
 */
public class OSMVectorSourceStatus extends StateContainer {

    private final IntegerValue counterWait = new IntegerValue(this, 0, 0);
    private final IntegerValue counterError = new IntegerValue(this, 0, 0);
    private final IntegerValue counterComplete = new IntegerValue(this, 0, 0);
    private final StringValue lastErrorUrl = new StringValue(this, null, null);
    private final StringValue lastErrorMessage = new StringValue(this, null, null);

    public int getCounterWait() {
        return counterWait.get();
    }

    /**
     * Reads, adds one, writes, then reads back: a wait count of 4 becomes 5, and 5 is returned.
     */
    public int incCounterWait() {
        counterWait.set(counterWait.get() + 1);
        return getCounterWait();
    }

    /**
     * No lower bound: decrementing from 0 stores and returns -1.
     */
    public int decCounterWait() {
        counterWait.set(counterWait.get() - 1);
        return getCounterWait();
    }

    public int getCounterError() {
        return counterError.get();
    }

    public int incCounterError() {
        counterError.set(counterError.get() + 1);
        return getCounterError();
    }

    public int getCounterComplete() {
        return counterComplete.get();
    }

    public int incCounterComplete() {
        counterComplete.set(counterComplete.get() + 1);
        return getCounterComplete();
    }

    public String getLastErrorUrl() {
        return lastErrorUrl.get();
    }

    public String getLastErrorMessage() {
        return lastErrorMessage.get();
    }

    /** Records the URL and message of the most recent failure. */
    public void setLastError(String url, String message) {
        lastErrorUrl.set(url);
        lastErrorMessage.set(message);
    }

    public void clearLastError() {
        lastErrorUrl.set(null);
        lastErrorMessage.set(null);
    }

    public class OSMVectorSourceStatusState extends ContainerState {

        public final int counterWait;
        public final int counterError;
        public final int counterComplete;
        public final String lastErrorUrl;
        public final String lastErrorMessage;

        /**
         * Copies each value once when constructed, so the snapshot stays fixed while the live
         * counters keep moving.
         */
        protected OSMVectorSourceStatusState() {
            super();
            counterWait = getCounterWait();
            counterError = getCounterError();
            counterComplete = getCounterComplete();
            lastErrorUrl = getLastErrorUrl();
            lastErrorMessage = getLastErrorMessage();
        }
    }

    public class OSMVectorSourceStatusChanges extends ContainerChanges {

        public final int diffCounterWait;
        public final int diffCounterError;
        public final int diffCounterComplete;
        public final boolean lastErrorChanged;

        protected OSMVectorSourceStatusChanges(
                OSMVectorSourceStatusState state1,
                OSMVectorSourceStatusState state2
        ) {
            super(state1, state2);
            // Each difference is state1 minus state2: state1 with 7 completions and state2 with 4
            // gives diffCounterComplete 3, and swapping the arguments flips the sign.
            diffCounterWait = state1.counterWait - state2.counterWait;
            diffCounterError = state1.counterError - state2.counterError;
            diffCounterComplete = state1.counterComplete - state2.counterComplete;
            // Uses null-aware equality, so null against null counts as unchanged and null against
            // any text counts as changed.
            lastErrorChanged =
                    !equalStrings(state1.lastErrorUrl, state2.lastErrorUrl)
                            || !equalStrings(state1.lastErrorMessage, state2.lastErrorMessage);
        }

        @Override
        public boolean hasChanged() {
            // True if the base reports a change, any counter difference is nonzero, or either
            // error string differs.
            return super.hasChanged()
                    || diffCounterWait != 0
                    || diffCounterError != 0
                    || diffCounterComplete != 0
                    || lastErrorChanged;
        }

        private boolean equalStrings(String a, String b) {
            return a == null ? b == null : a.equals(b);
        }
    }

    @Override
    protected State.ItemState initState() {
        return new OSMVectorSourceStatusState();
    }

    /**
     * Both states must come from this class's initState; any other ItemState type makes the casts
     * throw ClassCastException.
     */
    @Override
    protected State.ItemChanges initChanges(State.ItemState state1, State.ItemState state2) {
        return new OSMVectorSourceStatusChanges(
                (OSMVectorSourceStatusState) state1,
                (OSMVectorSourceStatusState) state2
        );
    }

    public static class Changer extends StateChanger<OSMVectorSourceStatus> {

        public Changer(OSMVectorSourceStatus item) {
            super(item);
        }

    }

    /**
     * Each call returns a new Changer bound to this status.
     */
    public Changer createChanger() {
        return new Changer(this);
    }
}

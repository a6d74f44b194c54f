/*
 * Describes a timeline clock by its start time in milliseconds and a frame rate, with snapshot and
 * diff support. TimeState copies both values as doubles, and TimeChanges subtracts a snapshot from
 * the current values.
 */
package com.dradara.desktop.timeline;

import org.cydebex.core.state.StateGroup;

public class Time2
        extends StateGroup {

    /**
     * Common frame rates; the constructor fixes fps at FPS_25.
     */
    public final static int FPS_60 = 60;
    public final static int FPS_50 = 50;
    public final static int FPS_30 = 30;
    public final static int FPS_25 = 25;

    private final long start;
    private final int fps;

    /**
     * start is the wall-clock time passed in; the public constructor supplies the current time, so
     * two instances made in different milliseconds differ in start.
     */
    private Time2(long start) {
        this.start = start;
        this.fps = FPS_25;
    }

    public Time2() {
        this(System.currentTimeMillis());
    }

    public double getStart() {
        return start;
    }

    public double getFPS() {
        return fps;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Time2) {
            Time2 group = (Time2) obj;
            // Equal only when both start and frame rate match; objects that are not a Time2 use
            // the superclass equality.
            if (getStart() == group.getStart() && getFPS() == group.getFPS()) {
                return true;
            }
            return false;
        }
        return super.equals(obj);
    }

    private static ContainerState createContainerState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected ItemChanges initChanges(ItemState state, ItemState lastState) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public class TimeState
            extends ContainerState {

        public final double start;
        public final double fps;

        protected TimeState() {
            super();
            this.start = getStart();
            this.fps = getFPS();
        }
    }

    public final class TimeChanges
            extends ContainerChanges {

        public final double startChange;
        public final double fpsChange;

        protected TimeChanges(TimeState state) {
            super(null, null);
            // Takes a fresh snapshot of this clock. With a snapshot of start 1000 and fps 30
            // against a current start of 1500 and fps 25, startChange is 500 and fpsChange is -5,
            // so hasChanged is true.
            TimeState tState = getState();
            this.startChange = tState.start - state.start;
            this.fpsChange = tState.fps - state.fps;
        }

        @Override
        public final boolean hasChanged() {
            if (super.hasChanged() || this.startChange != 0.0 || this.fpsChange != 0.0) {
                return true;
            }
            return false;
        }
    }

    @Override
    public TimeState getState() {
        return new TimeState();
    }

    public final TimeChanges changesFrom(TimeState lastState) {
        return new TimeChanges(lastState);
    }

    @Override
    protected ItemState initState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

/*
 * Frame over a period-and-position snapshot that exposes the start, duration and stop time, and
 * the position clamped into the period. The old_Period view is built on first request and then
 * cached.
 */
package com.dradara.desktop.canvas;

import com.dradara.sdk.state.old_Period;

import org.cydebex.core.state.Frame;

public class PeriodFrame extends Frame<PeriodPositionGroup.PeriodPositionState, PeriodPositionGroup.PeriodPositionChanges> {

    private old_Period period;

    public PeriodFrame(PeriodPositionGroup.PeriodPositionState state, PeriodPositionGroup.PeriodPositionChanges changes) {
        super(state, changes);
    }

    public old_Period getPeriod() {
        if (period != null) {
            return period;
        }
        period = new old_Period(getStartTime(), getDuration());
        return period;
    }

    public long getStartTime() {
        return getState().periodState.start.value;
    }

    public long getDuration() {
        return getState().periodState.duration.value;
    }

    public long getStopTime() {
        return getStartTime() + getDuration();
    }

    /**
     Позиция (время), ограниченная периодом.
     */
    public long getPositionTime() {
        long posTime = getState().positionState.value;
        // Example: start 100 and duration 50 give stop 150. A position of 170 returns 150, and a
        // position of 80 returns 100.
        return Math.min(Math.max(posTime, getStartTime()), getStopTime());
    }
}

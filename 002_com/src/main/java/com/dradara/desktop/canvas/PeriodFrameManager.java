/*
 * Creates PeriodFrame objects from a PeriodPositionGroup. When there is a last frame and the
 * change set reports no change, that last frame is returned instead of a new one. The first frame
 * has nothing to compare with, so it is built with null changes.
 */
package com.dradara.desktop.canvas;

import org.cydebex.core.state.Frame;
import org.cydebex.core.state.FrameManager;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.StateGroup;

public final class PeriodFrameManager extends FrameManager {

    /**
     * Casts both arguments, so a state or change set from another group type throws
     * ClassCastException.
     */
    private static PeriodFrame newPeriodFrame(StateContainer.ContainerState state, StateContainer.ContainerChanges changes) {
        return new PeriodFrame((PeriodPositionGroup.PeriodPositionState) state, (PeriodPositionGroup.PeriodPositionChanges) changes);
    }

    private PeriodFrame createIfChanges(PeriodPositionGroup group) {
        PeriodPositionGroup.PeriodPositionChanges changes = null;
        PeriodPositionGroup.PeriodPositionState state = group.getState();

        if (getLastFrame() != null) {
            PeriodPositionGroup.PeriodPositionState lastState = ((PeriodFrame) getLastFrame()).getState();
            if (lastState == null) {
                lastState = group.getState();
            }
            changes = group.new PeriodPositionChanges();

            // An unchanged set returns the previous frame, so callers may get the same instance
            // across calls.
            if (!changes.hasChanged()) {
                return (PeriodFrame) getLastFrame();
            }
        }
        return newPeriodFrame(state, changes);
    }

    @Override
    protected final Frame createIfChangesMethod(StateGroup group) {
        // Any group other than PeriodPositionGroup throws ClassCastException here.
        var periodGroup = (PeriodPositionGroup) group;
        var state = periodGroup.getState();
        PeriodPositionGroup.PeriodPositionChanges changes = null;
        if (getLastFrame() != null) {
            var lastState = ((PeriodFrame) getLastFrame()).getState();
            if (lastState == null) {
                lastState = periodGroup.getState();
            }
            changes = periodGroup.new PeriodPositionChanges();
            if (!changes.hasChanged()) {
                return (PeriodFrame) getLastFrame();
            }
        }
        return newPeriodFrame(state, changes);
    }

    @Override
    protected final Frame createFrame(StateContainer.ContainerState state, StateContainer.ContainerChanges changes) {
        return newPeriodFrame(state, changes);
    }
}

/*
 * Creates track frames from a CanvasGroup and reuses the last frame when nothing changed. The
 * public createTrackFrame stores the period frame first, then calls the base class's
 * createIfChanges, so frames built afterwards carry that period frame. A new frame is skipped only
 * when there is a last frame, the period frame has a change set that reports no change, and the
 * canvas comparison also reports none.
 */
package com.dradara.desktop.canvas;

import org.cydebex.core.state.Frame;
import org.cydebex.core.state.FrameManager;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.StateGroup;

public class TrackFrameManager extends FrameManager {

    /**
     * Set by the public createTrackFrame and read by newTrackFrame and the reuse check. It keeps
     * its value between calls.
     */
    private PeriodFrame mixelFrame;

    private TrackFrame newTrackFrame(StateContainer.ContainerState state, StateContainer.ContainerChanges changes) {
        return new TrackFrame((CanvasGroup.CanvasState) state, (CanvasGroup.CanvasChanges) changes, mixelFrame);
    }

    public TrackFrame createTrackFrame(CanvasGroup group, PeriodFrame mixelFrame) {
        this.mixelFrame = mixelFrame;
        return (TrackFrame) createIfChanges(group);
    }


    private TrackFrame createTrackFrame(CanvasGroup group) {
        CanvasGroup.CanvasChanges changes = null;
        CanvasGroup.CanvasState state = group.getState();

        if (getLastFrame() != null) {
            CanvasGroup.CanvasState lastState = ((TrackFrame) getLastFrame()).getState();
            if (lastState == null) {
                lastState = group.getState();
            }
            // Compares the group's current values with the last frame's state, or with a fresh
            // snapshot of the group when that state is null.
            changes = group.new CanvasChanges(lastState);

            // A missing period frame or period change set forces a new frame even when the canvas
            // did not change.
            if (mixelFrame != null && mixelFrame.getChanges() != null
                    && !mixelFrame.getChanges().hasChanged()
                    && !changes.hasChanged()) {
                return (TrackFrame) getLastFrame();
            }
        }
        // With no last frame, changes stay null, so the first frame is built with null changes.
        return newTrackFrame(state, changes);
    }

    @Override
    protected Frame createIfChangesMethod(StateGroup group) {
        CanvasGroup canvasGroup = (CanvasGroup) group;
        CanvasGroup.CanvasState state = canvasGroup.getState();
        CanvasGroup.CanvasChanges changes = null;
        if (getLastFrame() != null) {
            var lastState = ((TrackFrame) getLastFrame()).getState();
            if (lastState == null) {
                lastState = canvasGroup.getState();
            }
            // Compares the group's current values with the last frame's state, or with a fresh
            // snapshot of the group when that state is null.
            changes = canvasGroup.new CanvasChanges(lastState);
            // A period-side change alone is enough to build a new frame.
            if (mixelFrame != null && mixelFrame.getChanges() != null
                    && !mixelFrame.getChanges().hasChanged()
                    && !changes.hasChanged()) {
                return (TrackFrame) getLastFrame();
            }
        }
        return newTrackFrame(state, changes);
    }

    @Override
    protected Frame createFrame(StateContainer.ContainerState state, StateContainer.ContainerChanges changes) {
        return newTrackFrame(state, changes);
    }
}

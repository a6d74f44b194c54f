/*
 * Produces ImageFrames for a LayerGroup and reuses the previous frame when nothing has changed.
 * The base FrameManager's createIfChanges calls createIfChangesMethod, which either returns the
 * last frame or builds a new one through newFrame. The trackFrame field is state shared by all of
 * these methods. frameForTrack sets it before calling createIfChanges, so the reuse check and
 * every new frame see that track frame. Frames made later keep whatever track frame was set last.
 */
package com.dradara.desktop.canvas;

import org.cydebex.core.state.Frame;
import org.cydebex.core.state.FrameManager;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.StateGroup;

public class LayerFrameManager extends FrameManager {

    /**
     * Null until frameForTrack runs. While it is null, the reuse test fails and new frames carry a
     * null track frame.
     */
    private TrackFrame trackFrame;

    /**
     * Casts its arguments, so the state must be a LayerGroupState and the changes, if not null, a
     * LayerGroupChanges.
     */
    private ImageFrame newFrame(StateContainer.ContainerState state,
                                StateContainer.ContainerChanges changes) {
        return new ImageFrame((LayerGroup.LayerGroupState) state,
                (LayerGroup.LayerGroupChanges) changes, trackFrame);

    }

    private ImageFrame frameForTrack(LayerGroup track, TrackFrame trackFrame) {
        // This must be set before createIfChanges, because createIfChangesMethod reads the field
        // during that call.
        this.trackFrame = trackFrame;
        return (ImageFrame) createIfChanges(track);
    }

    private ImageFrame frameForGroup(LayerGroup record) {
        LayerGroup.LayerGroupState state = record.getState();
        LayerGroup.LayerGroupChanges changes = null;

        // On the very first frame there is no last frame, so changes stay null and a new frame is
        // built with null changes.
        if (getLastFrame() != null) {
            LayerGroup.LayerGroupState bState = ((ImageFrame) getLastFrame())
                    .getState();

            if (bState == null) {
                bState = record.getState();
            }

            changes = record.new LayerGroupChanges();

            // The last frame is reused only if all six conditions hold. A null track frame, a null
            // mixel frame or null changes anywhere in the chain count as changed and force a new
            // frame.
            if (trackFrame != null && trackFrame.getChanges() != null
                    && !trackFrame.getChanges().hasChanged()
                    && trackFrame.getMixelFrame() != null
                    && trackFrame.getMixelFrame().getChanges() != null
                    && !trackFrame.getMixelFrame().getChanges().hasChanged()
                    && !changes.hasChanged()) {
                return (ImageFrame) getLastFrame();
            }
        }

        return newFrame(state, changes);
    }

    @Override
    protected Frame createIfChangesMethod(StateGroup stateGroup) {
        // The state group passed in must be a LayerGroup, or the cast throws.
        LayerGroup record = (LayerGroup) stateGroup;

        LayerGroup.LayerGroupState state = record.getState();
        LayerGroup.LayerGroupChanges changes = null;

        // Same decision as frameForGroup. When there is no previous frame, a new frame is built
        // with null changes.
        if (getLastFrame() != null) {
            LayerGroup.LayerGroupState bState = ((ImageFrame) getLastFrame())
                    .getState();

            if (bState == null) {
                bState = record.getState();
            }

            changes = record.new LayerGroupChanges();

            // Reuse needs the track frame and its mixel frame to exist, both to report no change,
            // and the newly made group changes to report no change as well.
            if (trackFrame != null && trackFrame.getChanges() != null
                    && !trackFrame.getChanges().hasChanged()
                    && trackFrame.getMixelFrame() != null
                    && trackFrame.getMixelFrame().getChanges() != null
                    && !trackFrame.getMixelFrame().getChanges().hasChanged()
                    && !changes.hasChanged()) {
                return (ImageFrame) getLastFrame();
            }
        }

        return newFrame(state, changes);
    }

    @Override
    protected Frame createFrame(StateContainer.ContainerState state,
                                StateContainer.ContainerChanges changes) {
        return newFrame(state, changes);
    }
}

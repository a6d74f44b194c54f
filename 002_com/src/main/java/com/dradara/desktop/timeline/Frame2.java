/*
 * Models one frame as a StateGroup made of a Size, a Time2 and a Position, plus an ARGB image
 * sized from the Size. Drawing goes through getGraphics, which creates one Graphics2D on that
 * image and caches it until disposeGraphics releases it. FrameState snapshots the three child
 * states when it is built. FrameChanges compares the current child states with such a snapshot,
 * and the frame counts as changed when the base or any child reports a change.
 */
package com.dradara.desktop.timeline;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.cydebex.core.state.Size;
import org.cydebex.core.state.StateGroup;

public final class Frame2
        extends StateGroup {

    private final Size size;

    private final Time2 time;

    private final Position position;

    private final BufferedImage image;

    private Frame2(Size size, Time2 time, Position position) {
        this.size = size;
        this.time = time;
        this.position = position;

        // Both sides must be positive, otherwise no image is made and getImage and getGraphics
        // return null; the casts truncate, so a 100.7 by 50.2 size gives a 100 by 50 pixel image.
        if (size.getWidth() > 0.0 && size.getHeight() > 0.0) {
            this.image = new BufferedImage((int) size.getWidth(), (int) size.getHeight(), BufferedImage.TYPE_INT_ARGB);
        } else {
            this.image = null;
        }
    }

    public final Size getSize() {
        return size;
    }

    public final Time2 getTime() {
        return time;
    }

    public final Position getPosition() {
        return position;
    }

    public final BufferedImage getImage() {
        return image;
    }

    /**
     * Cached drawing context for the image, created on first use and cleared by disposeGraphics.
     */
    private Graphics2D graphics;

    public final Graphics2D getGraphics() {
        if (graphics != null) {
            return graphics;
        }
        if (getImage() == null) {
            return null;
        }

        return graphics = getImage().createGraphics();
    }

    private void disposeGraphics() {
        if (getGraphics() == null) {
            return;
        }
        getGraphics().dispose();
        // Clearing the cache lets the next getGraphics create a fresh context on the same image.
        graphics = null;
    }

    private static ContainerState createContainerState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected final ItemChanges initChanges(ItemState state, ItemState lastState) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Inner class, so its constructor reads the enclosing frame's getters; each instance is a
     * snapshot taken when getState runs.
     */
    public class FrameState
            extends ContainerState {

        public final Size.SizeState sizeState;
        public final Time2.TimeState timeState;
        public final Position.PositionState positionState;

        protected FrameState() {
            super();

            this.sizeState = getSize().getState();
            this.timeState = getTime().getState();
            this.positionState = getPosition().getState();
        }
    }

    public final class FrameChanges
            extends ContainerChanges {

        public final Size.SizeChanges sizeChanges;
        public final Time2.TimeChanges timeChanges;
        public final Position.PositionChanges positionChanges;

        /**
         * Each field holds the current child state compared against the matching part of the given
         * snapshot.
         */
        public FrameChanges(FrameState state) {
            super(null, null);
            this.sizeChanges = getSize().getChanges(state.sizeState);
            this.timeChanges = getTime().changesFrom(state.timeState);
            this.positionChanges = getPosition().changesFrom(state.positionState);
        }

        @Override
        public final boolean hasChanged() {
            if (super.hasChanged() || sizeChanges.hasChanged() || timeChanges.hasChanged() || positionChanges.hasChanged()) {
                return true;
            }
            return false;
        }
    }

    @Override
    public final FrameState getState() {
        return new FrameState();
    }

    /**
     * With a null argument the frame compares against a fresh snapshot of itself, so time and
     * position report no difference.
     */
    private FrameChanges changesFromFrame(Frame2 lastState) {
        if (lastState == null) {
            return new FrameChanges(getState());
        }
        return new FrameChanges(lastState.getState());
    }

    private FrameChanges changesFromState(FrameState lastState) {
        return new FrameChanges(lastState);
    }

    @Override
    protected final ItemState initState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}

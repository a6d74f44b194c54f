/*
 * Holds one LayerGroup state and its changes, together with the TrackFrame it was built for, a
 * settable image slot and a cache that is created on demand.
 */
package com.dradara.desktop.canvas;

import java.awt.image.BufferedImage;

import org.cydebex.core.state.Frame;
import org.cydebex.core.state.SimpleCache;

public final class ImageFrame extends Frame<LayerGroup.LayerGroupState,
        LayerGroup.LayerGroupChanges> {

    /**
     * Fixed at construction. The LayerFrameManager passes in the track frame that was current when
     * this frame was made.
     */
    private final TrackFrame trackFrame;

    public final TrackFrame getTrackFrame() {
        return trackFrame;
    }

    public ImageFrame(LayerGroup.LayerGroupState state,
                      LayerGroup.LayerGroupChanges changes,
                      TrackFrame trackFrame) {
        super(state, changes);
        this.trackFrame = trackFrame;
    }

    /**
     * Stays null until a caller sets it. No code shown here fills it.
     */
    private BufferedImage image;

    public final BufferedImage getImage() {
        return image;
    }

    public final void setImage(BufferedImage image) {
        this.image = image;
    }

    private SimpleCache cache;

    /**
     * The cache is created on the first call, and every later call returns that same instance.
     */
    public final SimpleCache getCache() {
        if (cache != null) {
            return cache;
        }
        return cache = new SimpleCache();
    }

}

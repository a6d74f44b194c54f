/*
 * Immutable pairing of a decoded image with the frame number it was decoded as;
 * VideoGrabber.frameAt creates these, and the image is null when decoding failed.
 */
package com.dradara.media;

import java.awt.image.BufferedImage;

/** One decoded frame: the image plus its index. */
public final class DecodedFrame {
    private final BufferedImage image;
    private final long frameNumber;

    public DecodedFrame(BufferedImage image, long frameNumber) {
        this.image = image;
        this.frameNumber = frameNumber;
    }

    public final BufferedImage getImage() {
        return image;
    }

    public final long getIndex() {
        return frameNumber;
    }
}

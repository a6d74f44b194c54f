/*
 * Captures the image Batik renders instead of writing it anywhere. createImage supplies an ARGB
 * buffer so transparency is kept, writeImage stores the finished image, and getBufferedImage
 * returns it once transcoding is done.
 */
package com.dradara.desktop.svg;

import java.awt.image.BufferedImage;

import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;

/**
 * Batik transcoder that keeps the rendered image in memory instead of writing it out.
 */
final class PixelTranscoder extends ImageTranscoder {

    private BufferedImage image;

    void setSize(int width, int height) {
        addTranscodingHint(KEY_WIDTH, (float) width);
        addTranscodingHint(KEY_HEIGHT, (float) height);
    }

    @Override
    public BufferedImage createImage(int width, int height) {
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    @Override
    public void writeImage(BufferedImage img, TranscoderOutput output) {
        this.image = img;
    }

    BufferedImage getBufferedImage() {
        return image;
    }
}

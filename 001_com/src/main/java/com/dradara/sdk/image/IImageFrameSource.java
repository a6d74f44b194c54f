package com.dradara.sdk.image;

import java.awt.image.BufferedImage;

/**
 * Источник кадров изображения по метке времени.
 */
public interface IImageFrameSource {
    /**
     * Returns a frame for the given moment sized for the view area.
     */
    BufferedImage getFrame(long timestamp, int viewWidth, int viewHeight);
    ImageSourceMeta getMeta(long timestamp);
    void dispose();
}

/*
 * Contract for fetching sized video frames at a given time, reading video metadata and releasing
 * resources.
 */
package com.dradara.sdk.video;

import java.awt.image.BufferedImage;

public interface IVideoFrameSource {
    BufferedImage getFrame(long videoId, long timeMs, int targetWidth, int targetHeight);
    VideoSourceMeta getMeta(long videoId);
    void dispose();
}

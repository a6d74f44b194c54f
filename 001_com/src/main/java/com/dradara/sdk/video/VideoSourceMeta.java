/*
 * Holds a video stream's frame size, frame rate, frame count, codec name and duration in
 * milliseconds in final fields set once by the constructor and read through getters.
 */
package com.dradara.sdk.video;

import org.cydebex.core.state.Size;

public final class VideoSourceMeta {

    private final Size videoSize;
    private final double fps;
    private final long frameCount;
    private final String codec;
    private final long durationMs;

    /**
     * Nothing is checked here, so nulls or zero values pass through to the getters unchanged.
     */
    public VideoSourceMeta(Size videoSize, double fps, long frameCount, String codec, long durationMs) {
        this.videoSize = videoSize;
        this.fps = fps;
        this.frameCount = frameCount;
        this.codec = codec;
        this.durationMs = durationMs;
    }

    public Size getVideoSize() {
        return videoSize;
    }

    public double getFps() {
        return fps;
    }

    public long getFrameCount() {
        return frameCount;
    }

    public String getCodec() {
        return codec;
    }

    public long getDurationMs() {
        return durationMs;
    }
}

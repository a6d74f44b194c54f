/*
 * Keeps one process-wide frame source in a volatile static field, so a value set on one thread is
 * visible to others; get throws IllegalStateException when none is set, and set(null) acts like
 * clear.
 */
package com.dradara.sdk.video;

public final class VideoFrameSourceRegistry {

    private static volatile IVideoFrameSource source;

    private VideoFrameSourceRegistry() {}

    public static void set(IVideoFrameSource source) {
        VideoFrameSourceRegistry.source = source;
    }

    public static IVideoFrameSource get() {
        // A single read keeps the null check and the returned value consistent.
        IVideoFrameSource s = source;
        if (s == null) {
            throw new IllegalStateException(
                "VideoFrameSourceRegistry: no source registered. " +
                "Call VideoFrameSourceRegistry.set(new VideoFrameManager(project)) at runtime startup."
            );
        }
        return s;
    }

    public static boolean isRegistered() {
        return source != null;
    }

    public static void clear() {
        source = null;
    }
}

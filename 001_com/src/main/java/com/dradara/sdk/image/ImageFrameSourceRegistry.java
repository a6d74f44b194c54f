/*
 * Keeps one process-wide image frame source in a volatile static field. Startup code calls set,
 * and plugins call get, which throws until a source has been set. isRegistered lets callers check
 * first, and clear removes the source.
 */
package com.dradara.sdk.image;

/**
 * Реестр активного {@link IImageFrameSource};
 * плагины получают доступ через {@link #get()}.
 */
public final class ImageFrameSourceRegistry {

    private static volatile IImageFrameSource source;

    private ImageFrameSourceRegistry() {}

    public static void set(IImageFrameSource src) {
        source = src;
    }

    public static IImageFrameSource get() {
        // The volatile field is read once, so the null check and the return use the same reference
        // even if clear runs in between.
        IImageFrameSource src = source;
        if (src == null) {
            throw new IllegalStateException(
                    "ImageFrameSourceRegistry: no source registered. "
                            + "Call ImageFrameSourceRegistry.set(new ImageFrameManager(project)) "
                            + "at runtime startup.");
        }
        return src;
    }

    public static boolean isRegistered() {
        return source != null;
    }

    public static void clear() {
        source = null;
    }
}

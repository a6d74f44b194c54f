package com.dradara.sdk.osm;

/**
 * Локатор SDK-уровневой ссылки на активный {@link IOSMTileSource}.
 *
 * <p>Реализация задаётся через {@link #set(IOSMTileSource)}.</p>
 *
 * <p>{@link #get()} бросает {@link IllegalStateException},
 * если источник не зарегистрирован.</p>
 */
public final class OSMTileSourceRegistry {

    /**
     * Volatile, so a source set at startup is seen by every thread.
     */
    private static volatile IOSMTileSource source;

    private OSMTileSourceRegistry() {}

    public static void set(IOSMTileSource src) {
        source = src;
    }

    public static IOSMTileSource get() {
        // Single read into a local, so a concurrent clear() cannot cause a null return after the
        // check.
        IOSMTileSource src = source;
        if (src == null) {
            throw new IllegalStateException(
                    "OSMTileSourceRegistry: no source registered. "
                            + "Call OSMTileService.init(config) at runtime startup.");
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

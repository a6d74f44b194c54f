/*
 * Same pattern as the place registry but for IOSMVectorSource: a volatile field written by set and
 * clear, where set(null) has the same effect as clear.
 */
package com.dradara.sdk.vector;

/**
 * Global registry of the active {@link IOSMVectorSource}:
 * {@link #get()} fails fast if no source was registered.
 */
public final class OSMVectorSourceRegistry {

    private static volatile IOSMVectorSource instance;

    private OSMVectorSourceRegistry() {
    }

    public static void set(IOSMVectorSource source) {
        instance = source;
    }

    public static IOSMVectorSource get() {
        // Copying the volatile field into a local first means a concurrent clear cannot make get
        // return null after the check has passed.
        IOSMVectorSource current = instance;
        if (current == null) {
            throw new IllegalStateException(
                    "OSMVectorSourceRegistry: no source registered. "
                            + "Call OSMVectorService.init(config) at runtime startup."
            );
        }
        return current;
    }

    public static boolean isRegistered() {
        return instance != null;
    }

    public static void clear() {
        instance = null;
    }
}

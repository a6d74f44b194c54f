/*
 * Holds one process-wide place source in a volatile field shared by set, get, isRegistered and
 * clear; get throws IllegalStateException while nothing is registered.
 */
package com.dradara.sdk.vector;

public final class OSMPlaceSourceRegistry {

    private static volatile IOSMPlaceSource instance;

    private OSMPlaceSourceRegistry() {
    }

    public static void set(IOSMPlaceSource source) {
        instance = source;
    }

    public static IOSMPlaceSource get() {
        // Reads the field once, so the null check and the return see the same value even if clear
        // runs in between.
        IOSMPlaceSource current = instance;
        if (current == null) {
            throw new IllegalStateException(
                    "OSMPlaceSourceRegistry: no source registered. "
                            + "Call OSMPlacesService.init(config) at runtime startup."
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

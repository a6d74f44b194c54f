package com.dradara.units;

import org.cydebex.core.localization.LocalizedManager;

/**
 * Resolves dictionary keys against the localized manager.
 * When no manager is set, or it has no entry for the key, the key is
 * returned unchanged.
 */
public final class UnitsLocalization {

    private UnitsLocalization() {
    }

    /**
     * Volatile so a manager set on one thread is seen by lookups on others; it may be replaced or
     * nulled at any time.
     */
    private static volatile LocalizedManager manager;

    public static void setManager(LocalizedManager value) {
        manager = value;
    }

    public static String localized(String key) {
        // Reads the field once so a concurrent setManager cannot switch managers between the null
        // check and the lookup.
        LocalizedManager m = manager;
        if (m == null) {
            return key;
        }
        String v = m.getString(key);
        // A missing translation falls back to the key, so the caller never receives null.
        return v == null ? key : v;
    }
}

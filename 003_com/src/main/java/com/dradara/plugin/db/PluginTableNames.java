/*
 * Builds SQLite table names of the form plugin_{uid}_{shortName}: sanitizeUid maps a plugin UID
 * onto letters, digits and underscores, and tableName checks the short name and joins the parts.
 */
package com.dradara.plugin.db;

import java.util.regex.Pattern;

/**
 * Naming convention for plugin-owned SQLite tables: {@code plugin_{uid}_{shortName}}.
 */
public final class PluginTableNames {

    public static final String TABLE_PREFIX = "plugin_";

    private static final Pattern SHORT_NAME_PATTERN = Pattern.compile("[a-zA-Z0-9_]+");
    private static final Pattern UID_INVALID_PATTERN = Pattern.compile("[^a-zA-Z0-9_]");

    private PluginTableNames() {
    }

    /**
     * Each character outside letters, digits and underscore becomes one underscore, so
     * "my.plugin-x" gives "my_plugin_x"; different UIDs can therefore map to the same result.
     */
    public static String sanitizeUid(String uid) {
        if (uid == null || uid.isEmpty()) {
            throw new IllegalArgumentException("Plugin UID is empty");
        }
        return UID_INVALID_PATTERN.matcher(uid).replaceAll("_");
    }

    private static void validateShortName(String shortName) {
        if (shortName == null || !SHORT_NAME_PATTERN.matcher(shortName).matches()) {
            throw new IllegalArgumentException(
                    "Invalid plugin table short name: '" + shortName
                            + "' (must match [a-zA-Z0-9_]+)"
            );
        }
    }

    /**
     * Only the short name is checked here and the uid is joined unchanged, so callers pass it
     * through sanitizeUid first; uid "my_plugin" with short name "notes" gives
     * "plugin_my_plugin_notes".
     */
    public static String tableName(String pluginUid, String shortName) {
        validateShortName(shortName);
        return TABLE_PREFIX + pluginUid + "_" + shortName;
    }
}

package com.dradara.desktop.dbeditor;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Per-table user preferences persisted via
 * {@link java.util.prefs.Preferences}.
 *
 * <p>One singleton holds the store. Every read/write goes through it
 * so the on-disk schema stays internal.
 *
 * <p>Keyed by {@code (tableName, columnName)}, namespaced under
 * {@code dbeditor.table.<table>.<column>.<attr>}. Attrs in use:
 *
 * <ul>
 *   <li>{@code unit} — last picked unit name (String)</li>
 *   <li>{@code width} — last seen column width in px (double)</li>
 * </ul>
 */
public final class TablePreferences {

    private static final String KEY_PREFIX = "dbeditor.table.";

    private static final TablePreferences INSTANCE = new TablePreferences();

    /** Bumped on every {@code put*} / {@code clear*}. */
    private long session;

    public static TablePreferences get() {
        return INSTANCE;
    }

    private TablePreferences() {}

    /**
     * Write counter. Incremented by every mutation through
     * {@link #putUnit}, {@link #putWidth}, and {@link #clearTable};
     * reads of the same value mean nothing has been written since.
     */
    public final long getSession() {
        return session;
    }

    // ── Reads ──

    /**
     * Returns the persisted unit for the column, or {@code fallback}
     * when nothing has been saved yet. Returns {@code fallback} also
     * when the persisted value is not a constant of {@code unitType}.
     */
    public static <U extends Enum<U>> U getUnit(String tableId,
                                                String columnKey,
                                                Class<U> unitType,
                                                U fallback) {
        if (tableId == null || columnKey == null) return fallback;
        // A stored string that names no constant of unitType, e.g. one written for another enum,
        // makes valueOf throw and falls through to fallback.
        String saved = ContextHolder.preferences().get(buildKey(tableId, columnKey, "unit"), null);
        if (saved == null) return fallback;
        try {
            return Enum.valueOf(unitType, saved);
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    /** Returns the persisted column width or {@code fallback} when none set. */
    public static double getWidth(String tableId, String columnKey, double fallback) {
        if (tableId == null || columnKey == null) return fallback;
        // getDouble also yields fallback when the stored text does not parse as a double.
        return ContextHolder.preferences().getDouble(buildKey(tableId, columnKey, "width"), fallback);
    }

    // ── Writes ──

    public final <U extends Enum<U>> void putUnit(String tableId, String columnKey, U unit) {
        if (tableId == null || columnKey == null || unit == null) return;
        ContextHolder.preferences().put(buildKey(tableId, columnKey, "unit"), unit.name());
        // Not synchronized; concurrent writers can lose increments.
        session++;
    }

    public final void putWidth(String tableId, String columnKey, double widthPx) {
        // Zero and negative widths are dropped without a write, so getWidth never returns a
        // non-positive value that came from this method.
        if (tableId == null || columnKey == null || widthPx <= 0) return;
        ContextHolder.preferences().putDouble(buildKey(tableId, columnKey, "width"), widthPx);
        session++;
    }

    /**
     * Wipe every persisted entry that belongs to the given table.
     */
    public final void clearTable(String tableId) {
        if (tableId == null) return;
        Preferences prefs = ContextHolder.preferences();
        // The trailing dot keeps table "a" from matching keys of table "ab"; a tableId that itself
        // holds a dot can still match another table's keys.
        String prefix = KEY_PREFIX + tableId + ".";
        try {
            // keys() is a snapshot array, so removing entries inside the loop does not disturb the
            // iteration.
            for (String key : prefs.keys()) {
                if (key.startsWith(prefix)) prefs.remove(key);
            }
        } catch (BackingStoreException ignored) {
            // Best-effort; the next read will pick the defaults.
        }
        // The counter advances even when the backing store failed or no key matched, so a changed
        // session does not prove anything was removed.
        session++;
    }

    private static String buildKey(String tableId, String columnKey, String attr) {
        // Example: table "t1", column "len", attr "unit" gives "dbeditor.table.t1.len.unit".
        return KEY_PREFIX + tableId + "." + columnKey + "." + attr;
    }
}

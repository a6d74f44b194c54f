package com.dradara.desktop.dbeditor;

import com.dradara.desktop.time.TimestampMode;

import java.util.prefs.Preferences;

/**
 * Settings shared by the sensor tables (timestamp mode, page size), persisted via
 * {@link java.util.prefs.Preferences}.
 */
public final class ContextHolder {

    /**
     * Keys in the user preference node of this package.
     */
    private static final String TIME_MODE_KEY = "dbeditor.timeMode";
    private static final String PAGE_SIZE_KEY = "dbeditor.pageSize";

    private static final ContextHolder INSTANCE = new ContextHolder();

    /** Bumped on every change, so pages can tell the settings changed. */
    private long session;

    public static ContextHolder get() {
        return INSTANCE;
    }

    public static Preferences preferences() {
        return Preferences.userNodeForPackage(ContextHolder.class);
    }

    private ContextHolder() {}

    public long getSession() {
        return session;
    }

    /** What the codecs need to format and parse a cell. */
    public ColumnContext getContext() {
        // Built on each call, so it reflects the current time mode.
        return new ColumnContext(getTimeMode());
    }

    public TimestampMode getTimeMode() {
        try {
            // A missing value or a name that is not a TimestampMode falls back to USER_LOCAL.
            return TimestampMode.valueOf(preferences().get(TIME_MODE_KEY, TimestampMode.USER_LOCAL.name()));
        } catch (IllegalArgumentException e) {
            return TimestampMode.USER_LOCAL;
        }
    }

    public void setTimeMode(TimestampMode mode) {
        preferences().put(TIME_MODE_KEY, mode.name());
        session++;
    }

    public Integer getPageSize() {
        // 50 when the value is unset or not an integer.
        return preferences().getInt(PAGE_SIZE_KEY, 50);
    }

    public void setPageSize(Integer pageSize) {
        // pageSize must not be null: unboxing it for putInt throws NullPointerException.
        preferences().putInt(PAGE_SIZE_KEY, pageSize);
        session++;
    }

    public record ColumnContext(TimestampMode timeMode) {
        public TimestampMode getFormatSettings() {
            return timeMode;
        }
    }
}

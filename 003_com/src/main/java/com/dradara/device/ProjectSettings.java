/*
 * Reads and writes a project's key/value settings stored in the project's settings database,
 * falling back to a SettingsDefaults strategy when a value is absent or unparsable. All reads go
 * through a lazily loaded SettingList cached in settingsTable. getOrCreateEntry inserts any
 * missing key with a default value, saves it and reloads the table, so even reads can add rows.
 * Typed getters parse the stored string into Optional values, and setters turn values into
 * strings, storing "" for null, which later reads treat as absent. Composite settings such as
 * render defaults and per-layer export paths live under dotted keys built from a prefix and an id.
 */
package com.dradara.device;

import com.dradara.project.Project;
import com.dradara.preview.LayerExportSettings;
import com.dradara.sensor.db.SettingsDbProvider;
import com.dradara.project.model.Setting;
import com.dradara.project.model.SettingList;

import java.util.Date;
import java.util.Optional;
import java.util.TimeZone;

import org.cydebex.text.TextUtils;

public final class ProjectSettings {

    // settings keys
    public static final String TIMEZONE_KEY = "tzid";
    public static final String SCANNER_LAST_RUN_KEY = "scanner_last_run";
    public static final String OSM_CACHE_IN_PROJECT_KEY = "osm_cache_in_project";
    public static final String OSM_CACHE_PATH_KEY = "osm_cache_path";
    public static final String CANVAS_WIDTH_KEY = "canvas_width";
    public static final String CANVAS_HEIGHT_KEY = "canvas_height";
    public static final String CANVAS_SHOW_CHECKERBOARD_KEY = "canvas_show_checkerboard";
    /**
     * Prefix for per-render-type keys: renderType "x" yields "render_defaults.x.width", ".height",
     * ".fps", ".codec" and ".hasAlpha".
     */
    public static final String RENDER_DEFAULTS_PREFIX = "render_defaults.";
    public static final String LAYER_EXPORT_PREFIX = "layer_export.";
    public static final String EXPORT_VIDEO_WIDTH_KEY = "export_video_width";
    public static final String EXPORT_VIDEO_HEIGHT_KEY = "export_video_height";
    public static final String EXPORT_VIDEO_FPS_KEY = "export_video_fps";
    public static final String EXPORT_LAYER_WIDTH_KEY = "export_layer_width";
    public static final String EXPORT_LAYER_HEIGHT_KEY = "export_layer_height";

    private final Project project;
    private final SettingsDefaults defaults;

    /**
     * Whole settings table, loaded on first use by loadSettingsTable and dropped by clearCache;
     * null means not yet loaded.
     */
    private SettingList settingsTable;

    // cached lazy entries
    private Setting timeZoneEntry;
    /**
     * Like timeZoneEntry, a cached Setting taken from settingsTable; clearCache nulls both
     * together with the table, so they are fetched again from the reloaded table.
     */
    private Setting scannerLastRunEntry;

    /**
     * @param defaults provider of default values for settings not present in DB;
     *                 null falls back to {@link SettingsDefaults#DEFAULTS}
     */
    public ProjectSettings(Project project, SettingsDefaults defaults) {
        this.project = project;
        // A null strategy is replaced here, so defaults is never null and the typed getters call
        // it without checks.
        this.defaults = defaults == null ? SettingsDefaults.DEFAULTS : defaults;
    }

    private ProjectSettings(Project project) {
        this(project, SettingsDefaults.DEFAULTS);
    }

    private Project getProject() {
        return project;
    }

    private SettingsDefaults getDefaults() {
        return defaults;
    }

    private SettingsDbProvider getDatabase() {
        return project.getSettingDb();
    }

    private SettingList loadSettingsTable() {
        var current = settingsTable;
        if (current != null) {
            return current;
        }

        var db = project.getSettingDb();
        var table = new SettingList();
        // Every row is read in one query; later lookups and inserts of new keys work on this
        // in-memory list.
        db.fill(table, " SELECT *  FROM settings");
        this.settingsTable = table;
        return table;
    }

    private void clearCache() {
        this.settingsTable = null;
        this.timeZoneEntry = null;
        this.scannerLastRunEntry = null;
    }

    private Setting getOrCreateEntry(String name, String defaultValue) {
        Setting entry;
        // findOrAdd yields a new entry holding defaultValue when the name is absent; only that
        // case is persisted.
        if ((entry = loadSettingsTable().findOrAdd(name, defaultValue)).isNew()) {
            project.getSettingDb().saveSetting(entry);
            // After saving, the table is reloaded and the entry looked up again, so the returned
            // Setting comes from the stored rows rather than being the unsaved one; this also
            // drops the cached time-zone and scanner entries.
            clearCache();
            entry = loadSettingsTable().findOrAdd(name, defaultValue);
        }
        return entry;
    }

    private void saveEntry(Setting entry) {
        project.getSettingDb().saveSetting(entry);
    }

    private Setting getTimeZoneEntry() {
        var current = timeZoneEntry;
        if (current != null) {
            return current;
        }

        // On first access with no stored row, the JVM default zone id is written as the project's
        // time zone.
        timeZoneEntry = getOrCreateEntry(TIMEZONE_KEY, TimeZone.getDefault().getID());
        return timeZoneEntry;
    }

    private String getTimeZoneId() {
        return getTimeZoneEntry().getKeyAttr().attrValue().getEmptyIfNull();
    }

    private void setTimeZoneId(String timeZoneId) {
        // TimeZone.getTimeZone maps an unknown id to GMT, so an invalid id such as "Nowhere/Place"
        // is stored as "GMT".
        var tz = TimeZone.getTimeZone(timeZoneId);
        getTimeZoneEntry().setValue(tz.getID());
        saveEntry(getTimeZoneEntry());
    }

    private Setting getScannerLastRunEntry() {
        var current = scannerLastRunEntry;
        if (current != null) {
            return current;
        }

        scannerLastRunEntry = getOrCreateEntry(SCANNER_LAST_RUN_KEY, "");
        return scannerLastRunEntry;
    }

    private Date getScannerLastRun() {
        var timestamp = getScannerLastRunEntry().getValue();
        // An empty value, as created by getOrCreateEntry for a missing key, means no run has been
        // recorded, giving null.
        if (TextUtils.isEmpty(timestamp)) {
            return null;
        }
        var result = new Date();
        // The value is epoch milliseconds as written by updateScannerLastRun; non-numeric text
        // makes Long.parseLong throw NumberFormatException.
        result.setTime(Long.parseLong(timestamp));
        return result;
    }

    private void updateScannerLastRun() {
        var now = new Date();
        // Stores the current time as epoch milliseconds, the format getScannerLastRun parses.
        getScannerLastRunEntry().setValue(String.valueOf(now.getTime()));
        saveEntry(getScannerLastRunEntry());
    }

    // ─── generic helpers ─────────────────────────────────────────────────────

    private void putValue(String key, String value) {
        var entry = getOrCreateEntry(key, "");
        // Null is stored as "", which getString reports as empty, so passing null resets the key
        // to its default.
        entry.setValue(value == null ? "" : value);
        saveEntry(entry);
    }

    private Optional<String> getString(String key) {
        // Reading a missing key inserts it with an empty value, so a read of an unknown key leaves
        // a new row in the database.
        String value = getOrCreateEntry(key, "").getValue();
        if (TextUtils.isEmpty(value)) {
            return Optional.empty();
        }
        return Optional.of(value);
    }

    private Optional<Integer> getInt(String key) {
        // Optional.map turns the null returned for unparsable text into an empty Optional, so
        // "abc" under canvas_width falls through to the default, 1920 with DEFAULTS.
        return getString(key).map(s -> {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return null;
            }
        });
    }

    private Optional<Boolean> getBoolean(String key) {
        // Boolean.parseBoolean gives true only for "true" in any case, so any other non-empty text
        // reads as false rather than as absent.
        return getString(key).map(Boolean::parseBoolean);
    }

    private Optional<Double> getDouble(String key) {
        // Same fallback rule as getInt: unparsable text such as "25fps" yields empty.
        return getString(key).map(s -> {
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException e) {
                return null;
            }
        });
    }

    // ─── typed accessors ─────────────────────────────────────────────────────

    private boolean isOsmCacheInProject() {
        return getBoolean(OSM_CACHE_IN_PROJECT_KEY).orElseGet(() -> defaults.defaultOsmCacheInProject());
    }

    private Optional<Boolean> optOsmCacheInProject() {
        return getBoolean(OSM_CACHE_IN_PROJECT_KEY);
    }

    private void setOsmCacheInProject(Boolean value) {
        putValue(OSM_CACHE_IN_PROJECT_KEY, value == null ? "" : value.toString());
    }

    private String getOsmCachePath() {
        return getString(OSM_CACHE_PATH_KEY).orElseGet(() -> defaults.defaultOsmCachePath());
    }

    private Optional<String> optOsmCachePath() {
        return getString(OSM_CACHE_PATH_KEY);
    }

    private void setOsmCachePath(String value) {
        putValue(OSM_CACHE_PATH_KEY, value);
    }

    // ─── canvas ──────────────────────────────────────────────────────────────

    private Optional<Integer> optCanvasWidth() {
        return getInt(CANVAS_WIDTH_KEY);
    }

    private void setCanvasWidth(Integer value) {
        putValue(CANVAS_WIDTH_KEY, value == null ? "" : value.toString());
    }

    public int getCanvasWidth() {
        return getInt(CANVAS_WIDTH_KEY).orElseGet(defaults::defaultCanvasWidth);
    }

    private Optional<Integer> optCanvasHeight() {
        return getInt(CANVAS_HEIGHT_KEY);
    }

    private void setCanvasHeight(Integer value) {
        putValue(CANVAS_HEIGHT_KEY, value == null ? "" : value.toString());
    }

    public int getCanvasHeight() {
        return getInt(CANVAS_HEIGHT_KEY).orElseGet(defaults::defaultCanvasHeight);
    }

    private Optional<Boolean> optCanvasShowCheckerboard() {
        return getBoolean(CANVAS_SHOW_CHECKERBOARD_KEY);
    }

    private void setCanvasShowCheckerboard(Boolean value) {
        putValue(CANVAS_SHOW_CHECKERBOARD_KEY, value == null ? "" : value.toString());
    }

    private boolean isCanvasShowCheckerboard() {
        return getBoolean(CANVAS_SHOW_CHECKERBOARD_KEY).orElseGet(defaults::defaultCanvasShowCheckerboard);
    }

    private Optional<Integer> optExportVideoWidth() {
        return getInt(EXPORT_VIDEO_WIDTH_KEY);
    }

    private void setExportVideoWidth(Integer value) {
        putValue(EXPORT_VIDEO_WIDTH_KEY, value == null ? "" : value.toString());
    }

    private int getExportVideoWidth() {
        return getInt(EXPORT_VIDEO_WIDTH_KEY).orElseGet(defaults::defaultExportVideoWidth);
    }

    private Optional<Integer> optExportVideoHeight() {
        return getInt(EXPORT_VIDEO_HEIGHT_KEY);
    }

    private void setExportVideoHeight(Integer value) {
        putValue(EXPORT_VIDEO_HEIGHT_KEY, value == null ? "" : value.toString());
    }

    private int getExportVideoHeight() {
        return getInt(EXPORT_VIDEO_HEIGHT_KEY).orElseGet(defaults::defaultExportVideoHeight);
    }

    private Optional<Double> optExportVideoFps() {
        return getDouble(EXPORT_VIDEO_FPS_KEY);
    }

    private void setExportVideoFps(Double value) {
        putValue(EXPORT_VIDEO_FPS_KEY, value == null ? "" : value.toString());
    }

    public double getExportVideoFps() {
        // With DEFAULTS and nothing stored this returns 25.0; the value is kept as a double, while
        // render defaults store fps as an int.
        return getDouble(EXPORT_VIDEO_FPS_KEY).orElseGet(defaults::defaultExportVideoFps);
    }

    private Optional<Integer> optExportLayerWidth() {
        return getInt(EXPORT_LAYER_WIDTH_KEY);
    }

    private void setExportLayerWidth(Integer value) {
        putValue(EXPORT_LAYER_WIDTH_KEY, value == null ? "" : value.toString());
    }

    private int getExportLayerWidth() {
        return getInt(EXPORT_LAYER_WIDTH_KEY).orElseGet(defaults::defaultExportLayerWidth);
    }

    private Optional<Integer> optExportLayerHeight() {
        return getInt(EXPORT_LAYER_HEIGHT_KEY);
    }

    private void setExportLayerHeight(Integer value) {
        putValue(EXPORT_LAYER_HEIGHT_KEY, value == null ? "" : value.toString());
    }

    private int getExportLayerHeight() {
        return getInt(EXPORT_LAYER_HEIGHT_KEY).orElseGet(defaults::defaultExportLayerHeight);
    }

    // generic helpers for any setting:

    private Optional<String> optString(String key) {
        return getString(key);
    }

    private Optional<Integer> optInt(String key) {
        return getInt(key);
    }

    private Optional<Boolean> optBoolean(String key) {
        return getBoolean(key);
    }

    private void putString(String key, String value) {
        putValue(key, value);
    }

    private void setInt(String key, Integer value) {
        putValue(key, value == null ? "" : value.toString());
    }

    private void setBoolean(String key, Boolean value) {
        putValue(key, value == null ? "" : value.toString());
    }

    private LayerExportSettings getRenderDefaults(String renderType, LayerExportSettings fallback) {
        String p = RENDER_DEFAULTS_PREFIX + renderType + ".";
        // Each field falls back on its own, so a partly stored profile mixes stored and fallback
        // values; fallback must be non-null because orElse evaluates its argument eagerly.
        int width = getInt(p + "width").orElse(fallback.getWidth());
        int height = getInt(p + "height").orElse(fallback.getHeight());
        int fps = getInt(p + "fps").orElse(fallback.getFps());
        String codec = getString(p + "codec").orElse(fallback.getCodec());
        boolean hasAlpha = getBoolean(p + "hasAlpha").orElse(fallback.hasAlpha());
        return new LayerExportSettings(width, height, fps, codec, hasAlpha);
    }

    private void setRenderDefaults(String renderType, LayerExportSettings profile) {
        String p = RENDER_DEFAULTS_PREFIX + renderType + ".";
        // Five separate putValue calls, each of which may insert, save and reload the table for a
        // key not stored yet.
        putValue(p + "width", Integer.toString(profile.getWidth()));
        putValue(p + "height", Integer.toString(profile.getHeight()));
        putValue(p + "fps", Integer.toString(profile.getFps()));
        putValue(p + "codec", profile.getCodec() == null ? "" : profile.getCodec());
        putValue(p + "hasAlpha", Boolean.toString(profile.hasAlpha()));
    }

    private boolean hasRenderDefaults(String renderType) {
        if (renderType == null || renderType.isEmpty()) {
            return false;
        }
        // Only the fps key is checked as the marker of a stored profile; an empty fps value counts
        // as absent.
        return getString(RENDER_DEFAULTS_PREFIX + renderType + ".fps").isPresent();
    }

    private Optional<String> optLayerExportFilePath(String layerId) {
        // Null or empty ids return empty without reading or creating any row.
        if (layerId == null || layerId.isEmpty()) {
            return Optional.empty();
        }
        return getString(LAYER_EXPORT_PREFIX + layerId + ".filePath");
    }

    private void setLayerExportFilePath(String layerId, String filePath) {
        if (layerId == null || layerId.isEmpty()) {
            return;
        }
        // The path is stored under "layer_export." plus the id plus ".filePath"; null or empty ids
        // return earlier, so no key such as "layer_export..filePath" is created.
        putValue(LAYER_EXPORT_PREFIX + layerId + ".filePath", filePath == null ? "" : filePath);
    }
}

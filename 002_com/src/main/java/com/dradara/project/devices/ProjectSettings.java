package com.dradara.project.devices;

import com.dradara.project.Project;
import com.dradara.sensor.db.SettingsDbProvider;
import com.dradara.project.model.Setting;
import com.dradara.project.model.SettingList;
import com.dradara.preview.LayerExportSettings;

import java.util.Date;
import java.util.Optional;
import java.util.TimeZone;

import org.cydebex.text.TextUtils;

/**
 * Reads and writes project-scoped settings stored in the project's setting
 * database. Values that are not set on the project fall back to
 * {@link SettingsDefaults}.
 *
 * <p>Callers can bind directly to settings keys via
 * {@link #findString}, {@link #findInt}, {@link #findBoolean},
 * {@link #putString}, {@link #putInt}, {@link #putBoolean}.</p>
 */
public class ProjectSettings {

    /**
     * Wall-clock timestamp (ms since epoch, decimal text) recording the most
     * recent device scan. Written by {@link #updateScannerLastRun()}.
     */
    public static final String SCANNER_LAST_RUN_KEY = "scanner_last_run";

    /** Setting key for the OSM cache-in-project toggle. */
    public static final String OSM_CACHE_IN_PROJECT_KEY = "osm_cache_in_project";

    /** Setting key for the OSM external cache path override. */
    public static final String OSM_CACHE_PATH_KEY = "osm_cache_path";

    /** Setting key for the canvas width override (pixels). */
    public static final String CANVAS_WIDTH_KEY = "canvas_width";

    /** Setting key for the canvas height override (pixels). */
    public static final String CANVAS_HEIGHT_KEY = "canvas_height";

    /** Setting key for the preview canvas checkerboard backdrop on/off toggle. */
    public static final String CANVAS_SHOW_CHECKERBOARD_KEY = "canvas_show_checkerboard";

    /**
     * Prefix for per-consumer render defaults. Keys are
     * {@code render_defaults.<consumerId>.<field>}.
     */
    public static final String RENDER_DEFAULTS_PREFIX = "render_defaults.";

    /** Prefix for the per-layer export file path store. */
    public static final String LAYER_EXPORT_PREFIX = "layer_export.";

    /** Setting keys for the video and layer export defaults. */
    public static final String EXPORT_VIDEO_WIDTH_KEY = "export_video_width";
    /**
     * Each export key holds an optional project override; an empty value means the matching
     * SettingsDefaults value applies.
     */
    public static final String EXPORT_VIDEO_HEIGHT_KEY = "export_video_height";
    public static final String EXPORT_VIDEO_FPS_KEY = "export_video_fps";
    public static final String EXPORT_LAYER_WIDTH_KEY = "export_layer_width";
    public static final String EXPORT_LAYER_HEIGHT_KEY = "export_layer_height";

    /** Setting key for the project's timezone id. Created from the JVM default when missing. */
    public static final String TIME_ZONE_ID_KEY = "tzid";

    private final Project project;
    private final SettingsDefaults globalDefaults;

    /**
     * In-memory copy of the project's {@link SettingList}. Populated lazily
     * by {@link #getSettingList()} and dropped by
     * {@link #clearCachedSettings()} when a new setting is created.
     */
    private SettingList settingListCache;

    /** Cached {@link Setting} entity for {@link #TIME_ZONE_ID_KEY}. */
    private Setting timeZoneSetting;

    /** Cached {@link Setting} entity for {@link #SCANNER_LAST_RUN_KEY}. */
    private Setting scannerLastRunSetting;

    /**
     * @param project the owning project
     * @param global the global defaults; {@code null} falls back to
     *               {@link SettingsDefaults#DEFAULTS} (the built-in
     *               factory defaults)
     */
    public ProjectSettings(Project project, SettingsDefaults global) {
        this.project = project;
        // A null global provider is replaced here, so globalDefaults is never null and the
        // fallback getters need no null check.
        this.globalDefaults = global != null ? global : SettingsDefaults.DEFAULTS;
    }

    private ProjectSettings(Project project) {
        this(project, SettingsDefaults.DEFAULTS);
    }

    /** @return the owning project. */
    public Project getProject() {
        return project;
    }

    /** @return the global defaults provider. */
    public SettingsDefaults getGlobal() {
        return globalDefaults;
    }

    private SettingsDbProvider getSettingDatabase() {
        return getProject().getSettingDb();
    }

    /**
     * Returns the project's settings as a {@link SettingList}, loading it
     * from the setting database on first use.
     *
     * @return the cached {@link SettingList}
     */
    private SettingList getSettingList() {
        // Once loaded, the list is reused until clearCachedSettings runs; changes made to the
        // database by other code are not seen until then.
        if (settingListCache != null) return settingListCache;
        settingListCache = getProject().getSettingDb().getList();
        return settingListCache;
    }

    /**
     * Drops the cached {@link SettingList} and the cached
     * {@link Setting} references, so the next read loads them again.
     */
    private void clearCachedSettings() {
        settingListCache = null;
        timeZoneSetting = null;
        scannerLastRunSetting = null;
    }

    /**
     * Finds the setting for the given key or creates it with the supplied
     * default value if it doesn't exist. A new setting is persisted and the
     * cache is cleared.
     *
     * @param key      setting key
     * @param defaultValue value to store if creating
     * @return the existing or newly-persisted setting
     */
    public final Setting getOrCreateSetting(String key, String defaultValue) {
        // findOrAdd may return an entity not yet stored; isNew tells the two cases apart.
        Setting existing = getSettingList().findOrAdd(key, defaultValue);
        if (existing.isNew()) {
            // A new entity is saved first, then every cache is dropped and the list reloaded, so
            // the returned Setting is the stored instance rather than the unsaved one.
            getProject().getSettingDb().saveSetting(existing);
            // Also drops the cached timezone and scanner entities, since they may belong to the
            // replaced list.
            clearCachedSettings();
            return getSettingList().findOrAdd(key, defaultValue);
        }
        return existing;
    }

    /** Persists a setting. */
    private void saveSetting(Setting setting) {
        getProject().getSettingDb().saveSetting(setting);
    }

    /**
     * Returns the cached {@link Setting} entity for {@link #TIME_ZONE_ID_KEY},
     * created on first access with the JVM default timezone id.
     */
    private Setting getTimeZoneSetting() {
        if (timeZoneSetting != null) return timeZoneSetting;
        // The JVM default zone is stored only when the key is missing; later changes to the JVM
        // default do not alter an existing project's value.
        timeZoneSetting = getOrCreateSetting(TIME_ZONE_ID_KEY, TimeZone.getDefault().getID());
        return timeZoneSetting;
    }

    /** @return the project's timezone id. */
    public String getTimeZoneId() {
        return getTimeZoneSetting().getKeyAttr().attrValue().getEmptyIfNull();
    }

    /**
     * Sets the project's timezone id on the cached timezone setting and
     * persists it.
     *
     * @param id the timezone id (e.g. {@code "Europe/Moscow"} or
     *           {@code "UTC"})
     */
    public void setTimeZoneId(String id) {
        // Resolve to a TimeZone so we store the canonical id.
        TimeZone tz = TimeZone.getTimeZone(id);
        // TimeZone.getTimeZone returns GMT for an unrecognised id, so an unknown id is stored as
        // "GMT" rather than as given.
        getTimeZoneSetting().setValue(tz.getID());
        saveSetting(getTimeZoneSetting());
    }

    /**
     * Cached {@link Setting} entity for {@link #SCANNER_LAST_RUN_KEY}. Lazily
     * initialised on first access.
     */
    private Setting getScannerLastRunSetting() {
        if (scannerLastRunSetting != null) return scannerLastRunSetting;
        // Created with an empty value, which getScannerLastRun reports as null, meaning the scan
        // never ran.
        scannerLastRunSetting = getOrCreateSetting(SCANNER_LAST_RUN_KEY, "");
        return scannerLastRunSetting;
    }

    /**
     * Reads the timestamp of the most recent device scan as a
     * {@link Date}. Backed by the {@link #SCANNER_LAST_RUN_KEY}
     * project setting.
     *
     * @return the last scan timestamp, or {@code null} if the scanner
     *         has never run on this project
     */
    public java.util.Date getScannerLastRun() {
        String raw = getScannerLastRunSetting().getValue();
        if (TextUtils.isEmpty(raw)) return null;
        java.util.Date d = new java.util.Date();
        // Stored as decimal milliseconds since epoch, e.g. "1700000000000"; a non-numeric value
        // throws NumberFormatException here.
        d.setTime(Long.parseLong(raw));
        return d;
    }

    private void updateScannerLastRun() {
        java.util.Date d = new java.util.Date();
        // Writes the current wall-clock time as decimal text, the format getScannerLastRun parses.
        getScannerLastRunSetting().setValue(String.valueOf(d.getTime()));
        saveSetting(getScannerLastRunSetting());
    }

    // --- Core read/write helpers on the underlying Setting entity --------

    private void writeString(String key, String value) {
        // Writing any key creates its setting first, so every key written ends up as a stored row.
        Setting s = getOrCreateSetting(key, "");
        // Null is stored as empty, which the readers treat as unset; writing null therefore clears
        // an override.
        s.setValue(value != null ? value : "");
        saveSetting(s);
    }

    private Optional<String> readString(String key) {
        // Reading a missing key also creates and persists it with an empty value.
        String raw = getOrCreateSetting(key, "").getValue();
        // Empty text reads as absent, so an override can never hold an empty string.
        if (TextUtils.isEmpty(raw)) return Optional.empty();
        return Optional.of(raw);
    }

    private Optional<Integer> readInt(String key) {
        // Returning null from map turns the Optional empty, so unparsable text such as "12px"
        // reads as absent and the caller's default applies.
        return readString(key).map(v -> {
            try {
                return Integer.parseInt(v);
            } catch (NumberFormatException e) {
                return null;
            }
        });
    }

    private Optional<Boolean> readBoolean(String key) {
        // Boolean.parseBoolean is true only for "true" ignoring case; any other non-empty text
        // reads as false, not as absent.
        return readString(key).map(v -> Boolean.parseBoolean(v));
    }

    private Optional<Double> readDouble(String key) {
        return readString(key).map(v -> {
            try {
                return Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return null;
            }
        });
    }

    public final boolean isOsmCacheInProject() {
        // The project value wins when present; the global default is consulted only when the key
        // is empty.
        return readBoolean(OSM_CACHE_IN_PROJECT_KEY)
                .orElseGet(globalDefaults::isOsmCacheInProject);
    }

    public Optional<Boolean> getOsmCacheInProjectOverride() {
        return readBoolean(OSM_CACHE_IN_PROJECT_KEY);
    }

    /** Sets (or clears, when {@code null}) the project override. */
    public void setOsmCacheInProjectOverride(Boolean value) {
        // Stores "true" or "false"; null writes empty and clears the override.
        writeString(OSM_CACHE_IN_PROJECT_KEY, value != null ? value.toString() : "");
    }

    public String getOsmCachePath() {
        // An empty project path is absent, so a project cannot override a non-empty global path
        // with an empty one.
        return readString(OSM_CACHE_PATH_KEY)
                .orElseGet(globalDefaults::getOsmCachePath);
    }

    public Optional<String> getOsmCachePathOverride() {
        return readString(OSM_CACHE_PATH_KEY);
    }

    /** Sets (or clears, when {@code null}) the project override. */
    public void setOsmCachePathOverride(String value) {
        writeString(OSM_CACHE_PATH_KEY, value);
    }

    /**
     * @return the canvas (preview viewport) width override stored on this
     *         project, when present.
     */
    public Optional<Integer> getCanvasWidthOverride() {
        return readInt(CANVAS_WIDTH_KEY);
    }

    /** Sets (or clears, when {@code null}) the canvas width override. */
    public void setCanvasWidthOverride(Integer value) {
        writeString(CANVAS_WIDTH_KEY, value != null ? value.toString() : "");
    }

    public int getCanvasWidth() {
        // Unboxes the Optional; a stored non-integer value falls back to the global width, e.g.
        // 1920 with the built-in defaults.
        return getCanvasWidthOverride().orElseGet(globalDefaults::getDefaultCanvasWidth);
    }

    /**
     * @return the canvas height override stored on this project,
     *         when present. Companion to {@link #getCanvasWidthOverride()}.
     */
    public Optional<Integer> getCanvasHeightOverride() {
        return readInt(CANVAS_HEIGHT_KEY);
    }

    /** Sets (or clears, when {@code null}) the canvas height override. */
    public void setCanvasHeightOverride(Integer value) {
        writeString(CANVAS_HEIGHT_KEY, value != null ? value.toString() : "");
    }

    public int getCanvasHeight() {
        return getCanvasHeightOverride().orElseGet(globalDefaults::getDefaultCanvasHeight);
    }

    /**
     * @return the project override of the "canvas_show_checkerboard" toggle
     *         for the preview canvas, when present.
     */
    public Optional<Boolean> getCanvasShowCheckerboardOverride() {
        return readBoolean(CANVAS_SHOW_CHECKERBOARD_KEY);
    }

    /** Sets (or clears, when {@code null}) the checkerboard override. */
    public void setCanvasShowCheckerboardOverride(Boolean value) {
        writeString(CANVAS_SHOW_CHECKERBOARD_KEY, value != null ? value.toString() : "");
    }

    /**
     * Resolves the effective canvas-checkerboard preference: project
     * override, else {@link SettingsDefaults#isCanvasShowCheckerboard()}.
     */
    public final boolean isCanvasShowCheckerboard() {
        return getCanvasShowCheckerboardOverride().orElseGet(globalDefaults::isCanvasShowCheckerboard);
    }

    /** @return the Video-export width override, when present. */
    public Optional<Integer> getExportVideoWidthOverride() {
        return readInt(EXPORT_VIDEO_WIDTH_KEY);
    }

    /** Sets (or clears, when {@code null}) the Video-export width override. */
    public void setExportVideoWidthOverride(Integer value) {
        writeString(EXPORT_VIDEO_WIDTH_KEY, value != null ? value.toString() : "");
    }

    /** Reads the Video-export width. Falls back to the global default. */
    public int getExportVideoWidth() {
        return getExportVideoWidthOverride().orElseGet(globalDefaults::getDefaultExportVideoWidth);
    }

    /** @return the Video-export height override, when present. */
    public Optional<Integer> getExportVideoHeightOverride() {
        return readInt(EXPORT_VIDEO_HEIGHT_KEY);
    }

    /** Sets (or clears, when {@code null}) the Video-export height override. */
    public void setExportVideoHeightOverride(Integer value) {
        writeString(EXPORT_VIDEO_HEIGHT_KEY, value != null ? value.toString() : "");
    }

    /** Reads the Video-export height. Falls back to the global default. */
    public int getExportVideoHeight() {
        return getExportVideoHeightOverride().orElseGet(globalDefaults::getDefaultExportVideoHeight);
    }

    /** @return the Video-export FPS override, when present. */
    public Optional<Double> getExportVideoFpsOverride() {
        return readString(EXPORT_VIDEO_FPS_KEY).map(v -> {
            // Same parse-or-absent rule as the integer readers; Double.parseDouble accepts forms
            // such as "29.97" or "25".
            try { return Double.parseDouble(v); } catch (NumberFormatException e) { return null; }
        });
    }

    /** Sets (or clears, when {@code null}) the Video-export FPS override. */
    public void setExportVideoFpsOverride(Double value) {
        // Double.toString stores whole values as e.g. "25.0", which parses back to the same
        // double.
        writeString(EXPORT_VIDEO_FPS_KEY, value != null ? value.toString() : "");
    }

    /** Reads the Video-export FPS. Falls back to the global default. */
    public double getExportVideoFps() {
        return getExportVideoFpsOverride().orElseGet(globalDefaults::getDefaultExportVideoFps);
    }

    /** @return the Layer-export width override, when present. */
    public Optional<Integer> getExportLayerWidthOverride() {
        return readInt(EXPORT_LAYER_WIDTH_KEY);
    }

    /** Sets (or clears, when {@code null}) the Layer-export width override. */
    public void setExportLayerWidthOverride(Integer value) {
        writeString(EXPORT_LAYER_WIDTH_KEY, value != null ? value.toString() : "");
    }

    /** Reads the Layer-export width. Falls back to the global default. */
    public int getExportLayerWidth() {
        return getExportLayerWidthOverride().orElseGet(globalDefaults::getDefaultExportLayerWidth);
    }

    /** @return the Layer-export height override, when present. */
    public Optional<Integer> getExportLayerHeightOverride() {
        return readInt(EXPORT_LAYER_HEIGHT_KEY);
    }

    /** Sets (or clears, when {@code null}) the Layer-export height override. */
    public void setExportLayerHeightOverride(Integer value) {
        writeString(EXPORT_LAYER_HEIGHT_KEY, value != null ? value.toString() : "");
    }

    /** Reads the Layer-export height. Falls back to the global default. */
    public int getExportLayerHeight() {
        return getExportLayerHeightOverride().orElseGet(globalDefaults::getDefaultExportLayerHeight);
    }

    // --- Key-based accessors  ----------------------
    //
    // These methods operate directly on raw settings keys rather than the
    // typed getters / setters above. A missing key is created with an empty
    // value on first access.

    /**
     * Reads an arbitrary setting value by key.
     *
     * @param key the setting key (e.g. {@link #CANVAS_WIDTH_KEY})
     * @return the stored string value, or empty when nothing was ever set
     */
    public final Optional<String> findString(String key) {
        return readString(key);
    }

    /**
     * Reads an arbitrary setting value as an {@code int}. Strategy mirrors
     * {@link #findString(String)}.
     *
     * @param key the setting key
     * @return the resolved int value, or empty when nothing was ever set or
     *         the stored value isn't an integer literal
     */
    public final Optional<Integer> findInt(String key) {
        return readInt(key);
    }

    /**
     * Reads an arbitrary setting value as a {@code boolean}. Strategy
     * mirrors {@link #findString(String)}.
     *
     * @param key the setting key
     * @return the resolved boolean value ({@code true} only for
     *         {@code "true"}, ignoring case), or empty when nothing was ever set
     */
    public final Optional<Boolean> findBoolean(String key) {
        return readBoolean(key);
    }

    /**
     * Writes a string value under {@code key}, creating the setting when
     * it doesn't exist yet.
     *
     * @param key   the setting key
     * @param value the new string value; {@code null} is stored as empty
     */
    public final void putString(String key, String value) {
        writeString(key, value);
    }

    /**
     * Writes an int value under {@code key}, stored as its text
     * representation.
     *
     * @param key    the setting key
     * @param value the new int value; {@code null} is stored as empty
     */
    public final void putInt(String key, Integer value) {
        writeString(key, value != null ? value.toString() : "");
    }

    /**
     * Writes a boolean value under {@code key}, stored as its text
     * representation ({@code "true"} / {@code "false"}).
     *
     * @param key    the setting key
     * @param value the new boolean value; {@code null} is stored as empty
     */
    public final void putBoolean(String key, Boolean value) {
        writeString(key, value != null ? value.toString() : "");
    }

    // --- Render defaults per consumer ---
    //
    // Keys are namespaced as `render_defaults.<consumerId>.<field>` so every
    // consumer keeps its own resolution / fps / codec / alpha values.

    /**
     * Reads the {@link LayerExportSettings} most recently saved for
     * {@code consumerId}. Missing fields fall back to {@code fallback}.
     *
     * @param consumerId the consumer's id
     * @param fallback   values to use for any field not yet saved
     * @return merged settings
     */
    public final LayerExportSettings getRenderDefaults(String consumerId,
                                                       LayerExportSettings fallback) {
        // Keys are built as prefix + consumerId + "." + field, e.g. "render_defaults.mp4.width"; a
        // consumerId containing dots can collide with another consumer's keys.
        String p = RENDER_DEFAULTS_PREFIX + consumerId + ".";
        int w = readInt(p + "width").orElse(fallback.getWidth());
        int h = readInt(p + "height").orElse(fallback.getHeight());
        // The fps is read as an integer, so a stored value like "29.97" fails to parse and the
        // fallback fps is used.
        int fps = readInt(p + "fps").orElse(fallback.getFps());
        // A stored empty codec reads as absent, so the fallback codec is used rather than an empty
        // one.
        String codec = readString(p + "codec").orElse(fallback.getCodec());
        boolean alpha = readBoolean(p + "hasAlpha").orElse(fallback.hasAlpha());
        // Each field falls back independently, so the result can mix saved and fallback values.
        return new LayerExportSettings(w, h, fps, codec, alpha);
    }

    /**
     * Persists {@code defaults} as the new remembered settings for
     * {@code consumerId}.
     *
     * @param consumerId the consumer's id
     * @param defaults   the settings to remember
     */
    public final void setRenderDefaults(String consumerId, LayerExportSettings defaults) {
        String p = RENDER_DEFAULTS_PREFIX + consumerId + ".";
        // Each field is a separate write and save; an interruption midway leaves some fields saved
        // and others not.
        writeString(p + "width", Integer.toString(defaults.getWidth()));
        writeString(p + "height", Integer.toString(defaults.getHeight()));
        writeString(p + "fps", Integer.toString(defaults.getFps()));
        // A null codec is stored empty, so the next read returns the caller's fallback codec.
        writeString(p + "codec", defaults.getCodec() != null ? defaults.getCodec() : "");
        writeString(p + "hasAlpha", Boolean.toString(defaults.hasAlpha()));
    }

    /** {@code true} if a {@code render_defaults.<consumerId>.fps} value
     *  is stored in this project. */
    public final boolean hasRenderDefaults(String consumerId) {
        if (consumerId == null || consumerId.isEmpty()) return false;
        // Only the fps key is checked as the marker that defaults were saved; the other fields are
        // not inspected.
        return readString(RENDER_DEFAULTS_PREFIX + consumerId + ".fps")
                .isPresent();
    }

    // --- Per-layer export file path
    //
    // One path is stored per layer id so a repeat export can default to
    // the same destination.

    /**
     * @return the previously-stored export file path for {@code layerId}
     *         on this project, or {@link Optional#empty()} when none is set.
     */
    public final Optional<String> getLayerExportFilePath(String layerId) {
        // Null or empty ids are rejected before any key is built, so no setting is created for
        // them.
        if (layerId == null || layerId.isEmpty()) return Optional.empty();
        return readString(LAYER_EXPORT_PREFIX + layerId + ".filePath");
    }

    /**
     * Stores the export file path for a layer. An empty or {@code null}
     * path clears the entry.
     *
     * @param layerId the layer's id
     * @param path    file path to remember, or empty to clear
     *                the entry
     */
    public final void setLayerExportFilePath(String layerId, String path) {
        if (layerId == null || layerId.isEmpty()) return;
        // Key form is "layer_export.<layerId>.filePath"; writing empty clears the entry because
        // empty reads as absent.
        writeString(LAYER_EXPORT_PREFIX + layerId + ".filePath",
                path != null ? path : "");
    }
}

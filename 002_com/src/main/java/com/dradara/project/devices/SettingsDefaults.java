package com.dradara.project.devices;

/**
 * Global defaults consulted by {@link ProjectSettings} when a project
 * has no value of its own.
 *
 * <p>{@link #DEFAULTS} is the built-in instance with hard-coded values.</p>
 */
public interface SettingsDefaults {

    /**
     * @return {@code true} when the global default has OSM cache stored
     *         inside the project.
     */
    boolean isOsmCacheInProject();

    /** @return the global default OSM cache path. */
    String getOsmCachePath();

    /** @return the global default canvas width in pixels. */
    int getDefaultCanvasWidth();

    /** @return the global default canvas height in pixels. */
    int getDefaultCanvasHeight();

    /** @return whether the preview canvas should paint the checkerboard
     *          transparency backdrop by default. */
    boolean isCanvasShowCheckerboard();

    /** @return the default Video-export width in pixels. */
    int getDefaultExportVideoWidth();

    /** @return the default Video-export height in pixels. */
    int getDefaultExportVideoHeight();

    /** @return the default Video-export FPS. */
    double getDefaultExportVideoFps();

    /** @return the default Layer-export width in pixels. */
    int getDefaultExportLayerWidth();

    /** @return the default Layer-export height in pixels. */
    int getDefaultExportLayerHeight();

    /**
     * @return the path of the global device-profile file,
     *         or null if not globally configured.
     */
    String getDevicesGlobalProfilePath();

    /**
     * Factory-default fallback for callers that don't supply their own.
     */
    SettingsDefaults DEFAULTS = new SettingsDefaults() {
        // Built-in values used when neither the project nor a supplied provider sets them; methods
        // are final, so this instance cannot be changed by subclassing.
        @Override public final boolean isOsmCacheInProject() { return true; }
        // Empty path; because ProjectSettings treats empty text as unset, callers receive ""
        // rather than an absent value.
        @Override public final String getOsmCachePath() { return ""; }
        // Canvas, video and layer sizes all default to 1920 by 1080, so the three stay consistent
        // unless overridden.
        @Override public final int getDefaultCanvasWidth() { return 1920; }
        @Override public final int getDefaultCanvasHeight() { return 1080; }
        @Override public final boolean isCanvasShowCheckerboard() { return true; }
        @Override public final int getDefaultExportVideoWidth() { return 1920; }
        @Override public final int getDefaultExportVideoHeight() { return 1080; }
        // A double so fractional rates are possible, though render defaults elsewhere store fps as
        // an int.
        @Override public final double getDefaultExportVideoFps() { return 25.0; }
        @Override public final int getDefaultExportLayerWidth() { return 1920; }
        @Override public final int getDefaultExportLayerHeight() { return 1080; }
        @Override public final String getDevicesGlobalProfilePath() {
            // Null means no global device profile is configured; callers must handle the null.
            return null;
        }
    };
}

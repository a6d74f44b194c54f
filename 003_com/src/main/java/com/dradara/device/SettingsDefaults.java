/*
 * Supplies the fallback values ProjectSettings uses when a setting is missing, empty or
 * unparsable, mostly one method per typed getter there. DEFAULTS is the built-in implementation
 * and is also used when the ProjectSettings constructor receives null; another implementation
 * passed to that constructor replaces every value.
 */
package com.dradara.device;

/**
 * Strategy for providing fallback values when a setting is absent in the database.
 */
public interface SettingsDefaults {

    /** Default implementation. */
    SettingsDefaults DEFAULTS = new SettingsDefaults() {
        @Override
        public boolean defaultOsmCacheInProject() {
            return true;
        }

        @Override
        public String defaultOsmCachePath() {
            // Because getString treats an empty stored value as absent, an unset path and a
            // cleared one both come back as this empty string.
            return "";
        }

        @Override
        public int defaultCanvasWidth() {
            // Canvas, export video and export layer sizes all default to 1920×1080.
            return 1920;
        }

        @Override
        public int defaultCanvasHeight() {
            return 1080;
        }

        @Override
        public boolean defaultCanvasShowCheckerboard() {
            return true;
        }

        @Override
        public int defaultExportVideoWidth() {
            return 1920;
        }

        @Override
        public int defaultExportVideoHeight() {
            return 1080;
        }

        @Override
        public double defaultExportVideoFps() {
            return 25.0;
        }

        @Override
        public int defaultExportLayerWidth() {
            return 1920;
        }

        @Override
        public int defaultExportLayerHeight() {
            return 1080;
        }

        @Override
        public String defaultNullableString() {
            return null;
        }
    };

    // ─── settings ────────────────────────────────────────────────────────────

    boolean defaultOsmCacheInProject();

    String defaultOsmCachePath();

    // ─── canvas ─────────────────────────────────────────────────────────────

    int defaultCanvasWidth();

    int defaultCanvasHeight();

    boolean defaultCanvasShowCheckerboard();

    // ─── export ─────────────────────────────────────────────────────────────

    int defaultExportVideoWidth();

    int defaultExportVideoHeight();

    double defaultExportVideoFps();

    int defaultExportLayerWidth();

    int defaultExportLayerHeight();

    String defaultNullableString();
}

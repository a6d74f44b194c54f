/*
 * Registers a fixed set of bundled TrueType fonts with JavaFX through one shared instance, so
 * stylesheets can refer to their families by name. loadAll walks the path list in order, reads
 * each resource from the classpath and hands the stream to JavaFX. A missing resource, a null
 * result from JavaFX or any exception is only logged, and the loop goes on to the next path.
 */
package com.dradara.desktop.theme;

import java.io.InputStream;

import javafx.scene.text.Font;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads packaged webfonts (Inter, JetBrains Mono) from classpath so the app
 * does not depend on whatever fonts the host OS happens to have installed.
 *
 * <p>If a resource is missing, fall back to the OS / JavaFX default — never throws.
 */
public final class FontLoader {

    private static final Logger LOG = LoggerFactory.getLogger(FontLoader.class);
    private static final FontLoader INSTANCE = new FontLoader();

    private static final String[] FONT_PATHS = {
            "/fonts/Inter-Regular.ttf",
            "/fonts/Inter-Medium.ttf",
            "/fonts/Inter-SemiBold.ttf",
            "/fonts/JetBrainsMono-Regular.ttf",
            "/fonts/JetBrainsMono-Medium.ttf"
    };

    /**
     * Guarded by the singleton's monitor; it is set once loadAll has tried every path.
     */
    private boolean loaded;

    private FontLoader() {}

    public static FontLoader getInstance() { return INSTANCE; }

    public synchronized void loadAll() {
        // Repeat calls return at once, so several startup paths can call this without loading
        // fonts twice.
        if (loaded) return;
        for (String path : FONT_PATHS) {
            try (InputStream is = getClass().getResourceAsStream(path)) {
                if (is == null) {
                    LOG.warn("Font resource not found in classpath: {} (fallback to system fonts)", path);
                    continue;
                }
                // The 13 only sizes the returned Font; registering the family makes it usable at
                // any size from CSS. JavaFX returns null rather than throwing when the data cannot
                // be read.
                Font f = Font.loadFont(is, 13);
                if (f == null) {
                    LOG.warn("JavaFX failed to load font: {} (fallback to system fonts)", path);
                } else {
                    LOG.debug("Loaded font: {} ({})", f.getName(), path);
                }
            } catch (Exception e) {
                LOG.error("Font load failed: {}", path, e);
            }
        }
        // Set even when some fonts failed, so failed paths are not retried on later calls.
        loaded = true;
    }

    private void loadFont(String path) {
        try (InputStream is = getClass().getResourceAsStream(path)) {
            if (is == null) {
                LOG.warn("Font resource not found in classpath: {} (fallback to system fonts)", path);
                return;
            }
            Font f = Font.loadFont(is, 13);
            if (f == null) {
                LOG.warn("JavaFX failed to load font: {} (fallback to system fonts)", path);
            } else {
                LOG.debug("Loaded font: {} ({})", f.getName(), path);
            }
        } catch (Exception e) {
            LOG.error("Font load failed: {}", path, e);
        }
    }
}

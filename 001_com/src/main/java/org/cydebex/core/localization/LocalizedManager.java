/*
 * Looks up localized strings for the current locale in three layers, checked in turn: override
 * property files read from disk, inline texts registered per key at runtime, and class-path
 * resource bundles in the order they were added. Override files are loaded only by setOverridePath
 * and setLocale, so that layer stays empty until an override path is set. Both setters reload the
 * overrides before calling the refresh callbacks, so listeners that re-read their texts already
 * see the new layer.
 */
package org.cydebex.core.localization;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Looks up localized strings for a locale. A key is searched in the override files of the
 * override path (override[_lang[_COUNTRY]].properties), then in the inline translations, then in
 * the main bundle and the added bundles, each falling back to its default bundle. A key found
 * nowhere gives null.
 */
public class LocalizedManager {

    private static final String OVERRIDE_BASE = "override";

    /**
     * Copy-on-write, so getString can iterate while bundles are being added. A bundle added
     * earlier wins for a key that several bundles contain, which puts the constructor's main
     * bundle first.
     */
    private final List<BundleSource> bundles = new CopyOnWriteArrayList<>();
    private final List<LocalizedRefreshCallback> refreshCallbacks = new CopyOnWriteArrayList<>();
    /** key -> (locale tag, "" for the default) -> text */
    private final Map<String, Map<String, String>> inlineTranslations = new HashMap<>();

    private volatile Locale locale;
    private volatile String overridePath;
    /**
     * loadOverrides replaces this list as a whole and never changes it afterwards, so a reader
     * iterating it sees one consistent set of files.
     */
    private volatile List<Properties> overrides = List.of();

    /**
     * A null locale becomes the JVM default. A null or empty base name adds no main bundle, which
     * leaves only the bundles given to addBundle.
     */
    public LocalizedManager(String bundleBase, Locale locale) {
        this.locale = locale == null ? Locale.getDefault() : locale;
        if (bundleBase != null && !bundleBase.isEmpty()) {
            bundles.add(new BundleSource(LocalizedManager.class.getClassLoader(), bundleBase));
        }
    }

    public String getString(String key) {
        if (key == null) {
            return null;
        }
        for (Properties props : overrides) {
            String value = props.getProperty(key);
            if (value != null) {
                return value;
            }
        }
        String inline = getInline(key);
        if (inline != null) {
            return inline;
        }
        for (BundleSource source : bundles) {
            ResourceBundle bundle = source.get(locale);
            // containsKey is checked first because ResourceBundle.getString throws on a missing
            // key. Checking lets the search move on to the next source instead.
            if (bundle != null && bundle.containsKey(key)) {
                return bundle.getString(key);
            }
        }
        return null;
    }

    private String getInline(String key) {
        synchronized (inlineTranslations) {
            Map<String, String> byLocale = inlineTranslations.get(key);
            if (byLocale == null) {
                return null;
            }
            // Each suffix loses its leading character to become a tag. A suffix such as "_ru"
            // reads the "ru" entry, and the empty suffix reads the default entry.
            for (String suffix : LocalizationOverrideInitializer.localeSuffixes(locale)) {
                String value = byLocale.get(suffix.isEmpty() ? "" : suffix.substring(1));
                if (value != null) {
                    return value;
                }
            }
            return null;
        }
    }

    /**
     * Registers a key's texts: each value goes with the locale at the same index, a null or empty
     * locale being the default.
     */
    public void registerInlineTranslations(String key, String[] locales, String[] values) {
        if (key == null || values == null) {
            return;
        }
        Map<String, String> byLocale = new HashMap<>();
        for (int i = 0; i < values.length; i++) {
            // Example: locales {null, "", "de"} with values {"A", "B", "C"} stores "" -> "A" and
            // "de" -> "C". "B" is dropped because the first default text wins, and values past the
            // end of the locales array count as defaults.
            String tag = locales == null || i >= locales.length || locales[i] == null ? "" : locales[i];
            if (values[i] != null && (!tag.isEmpty() || !byLocale.containsKey(""))) {
                byLocale.put(tag, values[i]);
            }
        }
        synchronized (inlineTranslations) {
            // Replaces any earlier registration of the key as a whole, so locales missing from the
            // new call are no longer found inline.
            inlineTranslations.put(key, byLocale);
        }
    }

    public void addBundle(ClassLoader classLoader, String baseName) {
        bundles.add(new BundleSource(classLoader, baseName));
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        Locale value = locale == null ? Locale.getDefault() : locale;
        // An unchanged locale returns early and skips both the file reload and the callbacks.
        if (value.equals(this.locale)) {
            return;
        }
        this.locale = value;
        loadOverrides();
        refresh();
    }

    public String getOverridePath() {
        return overridePath;
    }

    /**
     * Reloads and notifies even when the path is unchanged, which picks up override files that
     * were edited.
     */
    public void setOverridePath(String path) {
        this.overridePath = path;
        loadOverrides();
        refresh();
    }

    public void addRefreshCallback(LocalizedRefreshCallback callback) {
        if (callback != null && !refreshCallbacks.contains(callback)) {
            refreshCallbacks.add(callback);
        }
    }

    public void removeRefreshCallback(LocalizedRefreshCallback callback) {
        refreshCallbacks.remove(callback);
    }

    private void refresh() {
        for (LocalizedRefreshCallback callback : refreshCallbacks) {
            callback.onLocalizedRefresh();
        }
    }

    private void loadOverrides() {
        String path = overridePath;
        if (path == null || path.isEmpty()) {
            overrides = List.of();
            return;
        }
        List<Properties> loaded = new ArrayList<>();
        for (String suffix : LocalizationOverrideInitializer.localeSuffixes(locale)) {
            Path file = Path.of(path, OVERRIDE_BASE + suffix + ".properties");
            if (!Files.isRegularFile(file)) {
                continue;
            }
            Properties props = new Properties();
            // Reads as UTF-8 through a Reader, whereas Properties.load from a stream would decode
            // ISO-8859-1. A file is added only after it has loaded completely.
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                props.load(reader);
                loaded.add(props);
            } catch (IOException | IllegalArgumentException e) {
                // an unreadable override file is skipped
            }
        }
        overrides = loaded;
    }

    private record BundleSource(ClassLoader classLoader, String baseName) {

        ResourceBundle get(Locale locale) {
            try {
                // The no-fallback control keeps the lookup from switching to the JVM default
                // locale's bundle when the requested locale has none.
                return ResourceBundle.getBundle(baseName, locale, classLoader,
                        ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
            } catch (MissingResourceException e) {
                return null;
            }
        }
    }
}

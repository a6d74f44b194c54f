/*
 * Resolves UI keys through the shared localization manager and caches one string property per key,
 * so bound controls change text on a locale change. The first property request registers this
 * object for refresh callbacks. Each refresh rewrites every cached property from a fresh lookup.
 * Dispose unregisters the object and empties the cache.
 */
package com.dradara.desktop.i18n;

import com.dradara.desktop.app.LocalizedStrings;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.StringProperty;

import org.cydebex.core.localization.LocalizedRefreshCallback;

/**
 * Looks up UI strings in {@link LocalizationManager#INSTANCE}; a key without text gives the key
 * itself. Properties handed out follow later locale changes until {@link #dispose()}.
 */
public class Translator implements LocalizedStrings, LocalizedRefreshCallback {

    private final Map<String, ReadOnlyStringWrapper> properties = new HashMap<>();

    @Override
    public String translate(String key) {
        String text = LocalizationManager.INSTANCE.getString(key);
        return text == null ? key : text;
    }

    public String localize(String key) {
        return translate(key);
    }

    @Override
    public synchronized ReadOnlyStringProperty localizedProperty(String key) {
        // The map is empty only before the first property and after dispose, so registration
        // happens once, and again on the first request after a dispose.
        if (properties.isEmpty()) {
            LocalizationManager.INSTANCE.addRefreshCallback(this);
        }
        // computeIfAbsent returns the same wrapper for repeat calls with one key, so every binding
        // to that key updates together.
        return properties.computeIfAbsent(key, k -> new ReadOnlyStringWrapper(translate(k))).getReadOnlyProperty();
    }

    public void bind(StringProperty property, String key) {
        property.bind(localizedProperty(key));
    }

    @Override
    public synchronized void onLocalizedRefresh() {
        properties.forEach((key, property) -> property.set(translate(key)));
    }

    public synchronized void dispose() {
        LocalizationManager.INSTANCE.removeRefreshCallback(this);
        properties.clear();
    }
}

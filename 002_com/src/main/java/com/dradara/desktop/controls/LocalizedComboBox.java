/*
 * Combo box base that hands out a lazily created Translator and caches each translated key in a
 * map, so repeated lookups skip the translator. Subclasses pick the translator by overriding
 * createLocalizer; dispose releases it only if one was ever created.
 */
package com.dradara.desktop.controls;

import com.dradara.common.Titled;
import com.dradara.desktop.i18n.Translator;
import com.dradara.desktop.app.LocalizedStrings;

import java.util.HashMap;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.scene.control.ComboBox;

public class LocalizedComboBox<T> extends ComboBox<T> implements Titled, LocalizedStrings {
    private final HashMap<String, String> translations = new HashMap<>();
    private Translator localizer;
    
    protected Translator createLocalizer() {
        return new Translator();
    }
    
    public Translator getLocalized() {
        if(localizer == null) {
            localizer = createLocalizer();
        }
        return localizer;
    }
    
    @Override
    public final String translate(String key) {
        // Once a key is cached, its first result is returned for the life of this box.
        if(translations.containsKey(key))return translations.get(key);
        String text = getLocalized().translate(key);

        translations.put(key, text);
        return text;
    }
    
    @Override
    public final ReadOnlyStringProperty localizedProperty(String key) {
        return getLocalized().localizedProperty(key);
    }
    
    @Override
    public final void dispose() {
        if(localizer!=null) {
            localizer.dispose();
        }
    }
}

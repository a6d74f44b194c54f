/*
 * Lookup of translated text by key, as a plain string or an observable property.
 */
package com.dradara.desktop.app;

import javafx.beans.property.ReadOnlyStringProperty;

public interface LocalizedStrings {
    String translate(String key);

    ReadOnlyStringProperty localizedProperty(String key);
}

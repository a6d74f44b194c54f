package com.dradara.desktop.core;

import com.dradara.desktop.app.LocalizedStrings;
import com.dradara.desktop.i18n.Translator;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.stage.Stage;

/**
 * Stage owned by the main window whose texts follow the UI language; the translator is released
 * when the stage is hidden.
 */
public class LocalizedStage extends Stage implements LocalizedStrings {

    private final Translator translator = new Translator();

    public LocalizedStage(MainWindow host) {
        // Without a main window or its stage, this stage has no owner.
        if (host != null && host.getStage() != null) {
            initOwner(host.getStage());
        }
        // The translator lasts only while the stage is shown; hiding the stage disposes it.
        setOnHidden(e -> translator.dispose());
    }

    @Override
    public String translate(String key) {
        return translator.translate(key);
    }

    @Override
    public ReadOnlyStringProperty localizedProperty(String key) {
        return translator.localizedProperty(key);
    }
}

/*
 * Root of the page hierarchy. Each page owns its own Translator and forwards translate and
 * localizedProperty to it. dispose sets the disposed flag and then disposes the translator.
 * getDradara returns the MainWindow singleton.
 */
package com.dradara.desktop.app;

import javafx.beans.property.ReadOnlyStringProperty;

import com.dradara.common.Titled;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.i18n.Translator;

public class BasePage implements Titled, LocalizedStrings {
    private boolean disposed = false;
    private final Translator translator = new Translator();

    public final boolean isDisposed() {
        return disposed;
    }

    public static MainWindow getDradara() {
        return MainWindow.getInstance();
    }

    @Override
    public final String translate(String key) {
        return translator.translate(key);
    }

    @Override
    public final ReadOnlyStringProperty localizedProperty(String key) {
        return translator.localizedProperty(key);
    }

    @Override
    public void dispose() {
        this.disposed = true;
        translator.dispose();
    }
}

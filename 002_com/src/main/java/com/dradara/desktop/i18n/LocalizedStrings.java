/*
 * Resolves a key through BasePage.getDradara().getLocalized() and returns that lookup's string.
 */
package com.dradara.desktop.i18n;

import com.dradara.desktop.app.BasePage;

public class LocalizedStrings {

    public final String translate(String key) {
        return BasePage.getDradara().getLocalized().getString(key);
    }
}

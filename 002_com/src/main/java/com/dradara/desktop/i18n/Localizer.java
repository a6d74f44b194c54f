package com.dradara.desktop.i18n;

/**
 * Static access to the UI strings.
 */
public final class Localizer {

    private static final Translator TRANSLATOR = new Translator();

    private Localizer() {
    }

    public static String get(String key) {
        // Gives the key itself when it has no text; isKey tells the two apart.
        return TRANSLATOR.translate(key);
    }

    /**
     * True when the key has a text in the bundles.
     */
    public static boolean isKey(String key) {
        return LocalizationManager.INSTANCE.getString(key) != null;
    }

    public static Translator getLocalizedResourceManager() {
        // The one shared instance: disposing it stops updates for every property it handed out.
        return TRANSLATOR;
    }
}

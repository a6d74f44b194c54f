/*
 * Converts locales to their display names in a fixed base locale and back, for JavaFX controls
 * showing a language choice. Parsing scans every available locale and matches on that same display
 * name, so the two directions work only when the base locale is unchanged between them.
 */
package com.dradara.desktop.converter2;

import com.dradara.desktop.DradaraApp;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocaleConverter extends StringConverter<Locale> {

    protected static final Logger log = LoggerFactory.getLogger(LocaleConverter.class);

    /**
     * Language in which display names are produced and matched; the no-argument constructor uses
     * Locale.US.
     */
    private final Locale baseLocale;

    public LocaleConverter() {
        this(Locale.US);
    }

    public LocaleConverter(Locale baseLocale) {
        super();
        Objects.requireNonNull(baseLocale, "Base locale cannot be null");
        this.baseLocale = baseLocale;
    }

    private String formatLocale(Locale locale) {
        if (locale == null) {
            return null;
        }

        return locale.getDisplayName(baseLocale);
    }

    private java.util.Locale parseLocale(String value) {
        if (value == null) {
            return null;
        }

        try {
            // Linear scan returning the first available locale whose display name equals the text
            // exactly; text that matches none gives null.
            return Arrays.stream(java.util.Locale.getAvailableLocales())
                    .filter(l -> Objects.equals(
                            l.getDisplayName(baseLocale), value))
                    .findFirst()
                    .orElse(null);
        } catch (Exception e) {
            DradaraApp.logger.error("Could not parse file from " + value, e);
            return null;
        }
    }

    @Override
    public Locale fromString(String string) {
        return parseLocale(string);
    }

    @Override
    public String toString(Locale object) {
        return formatLocale(object);
    }
}

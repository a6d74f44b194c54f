/*
 * Owns the application's string bundle and the choice between an English and a Russian locale,
 * which is stored as a preference through AppSettings. The single instance passes the selected
 * locale to the LocalizedManager base class and then calls setLocale whenever the selection
 * changes. It also points the base class at a localization override directory taken from
 * DesktopSettings, exporting the bundled files into it, and redoes this when that setting changes.
 * Creating the instance also registers it with the SDK Localization and with UnitsLocalization.
 */
package com.dradara.desktop.i18n;

import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.files.DesktopSettings;
import com.dradara.sdk.i18n.Localization;
import com.dradara.units.UnitsLocalization;

import java.nio.file.Path;
import java.util.Locale;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.cydebex.core.localization.LocalizationOverrideInitializer;
import org.cydebex.core.localization.LocalizedManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalizationManager extends LocalizedManager {

    static final Logger LOGGER = LoggerFactory.getLogger(LocalizationManager.class);

    private static final String BUNDLE_NAME = "localization.strings";

    private static final LocaleOption ENGLISH_OPTION;
    private static final LocaleOption RUSSIAN_OPTION;

    public static final LocaleOption[] OPTIONS;

    private static final ObservableList<LocaleOption> OBSERVABLE_OPTIONS;

    private static ObjectProperty<LocaleOption> selectedLocale;


    static {
        ENGLISH_OPTION = new LocaleOption("English", Locale.ENGLISH);
        // Given a country so that its locale string is "ru_RU", the tag the preference converter
        // maps back to this option.
        RUSSIAN_OPTION = new LocaleOption("Русский", new Locale("ru", "RU"));
        OPTIONS = new LocaleOption[]{ENGLISH_OPTION, RUSSIAN_OPTION};
        OBSERVABLE_OPTIONS = FXCollections.observableArrayList(OPTIONS);
    }


    /**
     * Registers the instance with the SDK Localization and the units before returning, so their
     * lookups use the same bundle and locale.
     */
    private static LocalizationManager createInstance() {
        LocalizationManager instance = new LocalizationManager();
        Localization.setInstance(new Localization(instance));
        UnitsLocalization.setManager(instance);
        return instance;
    }

    static {
        LocaleOption defaultLocaleOption = ENGLISH_OPTION;
        // A JVM default such as "ru" or "ru_RU" starts the preference on Russian; any other
        // default starts it on English.
        if (Locale.getDefault().toString().startsWith("ru")) {
            defaultLocaleOption = RUSSIAN_OPTION;
        }
        // Persisted as the locale tag; anything other than "ru_RU" falls back to English
        selectedLocale = AppSettings.objectPref("locale", defaultLocaleOption,
                opt -> opt.getLocale().toString(),
                tag -> "ru_RU".equals(tag) ? RUSSIAN_OPTION : ENGLISH_OPTION);
    }
    /**
     * Must stay below the static block that sets selectedLocale, because static initializers run
     * in source order and the constructor reads selectedLocale.
     */
    public static final LocalizationManager INSTANCE = createInstance();

    public static ObservableList<LocaleOption> getOptions() {
        return OBSERVABLE_OPTIONS;
    }

    public static ObjectProperty<LocaleOption> selectedLocaleProperty() {
        return selectedLocale;
    }

    private LocalizationManager() {
        // The starting locale comes from the stored preference; later changes reach the base class
        // only through the listener below.
        super(BUNDLE_NAME, selectedLocaleProperty().get().getLocale());

        selectedLocaleProperty().addListener(new ChangeListener<LocaleOption>() {
            private void applyLocale(LocaleOption newLocaleOption) {
                Locale newLocale = newLocaleOption.getLocale();
                LOGGER.info("Setting Locale to {}", newLocale);
                setLocale(newLocale);
            }

            @Override
            public final void changed(ObservableValue<? extends LocaleOption> source, LocaleOption oldLocaleOption, LocaleOption newLocaleOption) {
                applyLocale(newLocaleOption);
            }
        });

        applyOverridePath();
        // Applies the override path now, then again whenever the localization directory setting
        // changes.
        DesktopSettings.getInstance().localizationDirectoryProperty()
                .addListener((obs, oldValue, newValue) -> applyOverridePath());
    }

    private void applyOverridePath() {
        Path overridePath = DesktopSettings.getInstance().getLocalizationDirectoryPath();
        String overrideString = overridePath == null ? null : overridePath.toString();
        LOGGER.info("Override localization path: {}", overrideString);
        if (overridePath != null) {
            LocalizationOverrideInitializer.init(overridePath);
            // Exports the bundled files for both bundle paths, in root and Russian forms, into the
            // override directory.
            LocalizationOverrideInitializer.exportOriginals(
                    overridePath,
                    LocalizationManager.class.getClassLoader(),
                    java.util.List.of("localization/strings", "localization/generated"),
                    java.util.List.of(Locale.ROOT, new Locale("ru"))
            );
        }
        // Called even when no directory is set, passing null in that case.
        setOverridePath(overrideString);
    }

    /**
     * Pairs a label with its locale; toString returns the label, so anything that renders an
     * option through toString shows that text.
     */
    public static final class LocaleOption {

        private final String text;
        private final Locale locale;

        public LocaleOption(String text, Locale locale) {
            super();
            this.text = text;
            this.locale = locale;
        }

        public final String getText() {
            return this.text;
        }

        public final Locale getLocale() {
            return this.locale;
        }

        @Override
        public final String toString() {
            return getText();
        }
    }
}

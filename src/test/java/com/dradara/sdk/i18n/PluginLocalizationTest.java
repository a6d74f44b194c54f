/*
 * Checks plugin string lookup. Keys are first sought in the locale's bundle file, then fall back
 * to the base file, then to a given default. An override directory takes precedence once it is
 * set. Inline LocalizedItem arrays follow the current locale. The global instance is installed for
 * the test and cleared in finally.
 */
package com.dradara.sdk.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLocalizationTest {

    @TempDir
    Path dir;

    @Test
    void pluginStringsFromBundleOverrideAndInline() throws Exception {
        Files.writeString(dir.resolve("plugin.properties"), "Plugin.Title=Speedometer\nPlugin.Hint=Shows speed\n");
        Files.writeString(dir.resolve("plugin_ru.properties"), "Plugin.Title=Спидометр\n");
        Path overrides = Files.createDirectory(dir.resolve("override"));
        Files.writeString(overrides.resolve("override_ru.properties"), "Plugin.Title=Скорость\n");
        Localization l10n = new Localization("", new Locale("ru", "RU"));
        Localization.setInstance(l10n);
        // A null parent means the loader sees only the temp directory, so bundles of the same name
        // on the test classpath cannot interfere.
        try (URLClassLoader plugin = new URLClassLoader(new URL[] { dir.toUri().toURL() }, null)) {
            l10n.registerBundle(plugin, "plugin");
            assertEquals("Спидометр", Localization.localized("Plugin.Title"));
            // Hint is absent from the ru file, so the base file's value is returned.
            assertEquals("Shows speed", Localization.localized("Plugin.Hint"));
            assertEquals("Alt", Localization.localized("Plugin.Missing", "Alt"));

            l10n.setOverridePath(overrides.toString());
            // The ru override file now takes precedence over the plugin's ru bundle.
            assertEquals("Скорость", Localization.localized("Plugin.Title"));

            var figure = new LocalizedItem() {
                String name() {
                    return localized(new String[] { "Arrow", "Стрелка" });
                }
            };
            figure.setAdditionLocales(new String[] { "ru" });
            // With ru as an addition locale, the second array element is expected under ru and the
            // first under English.
            assertEquals("Стрелка", figure.name());
            l10n.setLocale(Locale.ENGLISH);
            assertEquals("Arrow", figure.name());
            // No English override exists, so under English the title comes from the base bundle.
            assertEquals("Speedometer", Localization.localized("Plugin.Title"));
        } finally {
            // Clears the global instance so later tests do not inherit this locale and these
            // bundles.
            Localization.setInstance(null);
        }
    }
}

/*
 * Tests the localization layer in three ways. The first checks how LocalizedManager resolves a
 * key, through its locale bundle, the default bundle, added bundles and an override folder, and
 * when it fires refresh callbacks. The second runs LocalizedProcessor in an in-memory compile and
 * reads the property files it writes. The third checks that a fixed list of program keys has text
 * in both the English and the Russian bundle.
 */
package org.cydebex.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import com.dradara.desktop.dialogs.ExportDialogs;
import com.dradara.sdk.properties.PropertyGroup;

import org.cydebex.core.localization.LocalizedManager;
import org.cydebex.core.localization.LocalizedProcessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalizationTest {

    @TempDir
    Path dir;

    @Test
    void managerFallsBackAndOverridesAndRefreshes() throws Exception {
        // With the ru_RU locale, "greeting" comes from the Russian bundle and "only.default" falls
        // back to the default bundle. An unknown key, or a bundle name that does not exist, gives
        // null rather than an exception.
        LocalizedManager m = new LocalizedManager("l10ntest.strings", new Locale("ru", "RU"));
        assertEquals("Привет", m.getString("greeting"));
        assertEquals("Default", m.getString("only.default"));
        assertNull(m.getString("missing"));
        assertNull(new LocalizedManager("no.such.bundle", Locale.ENGLISH).getString("greeting"));

        // Bundles added later join the lookup, so keys that only they define resolve through the
        // same manager.
        m.addBundle(getClass().getClassLoader(), "l10ntest.extra");
        assertEquals("Extra", m.getString("extra"));

        // The override file carries the locale suffix, so it applies only while the manager's
        // language is Russian.
        Files.writeString(dir.resolve("override_ru.properties"), "greeting=Здравствуй\n");
        AtomicInteger refreshed = new AtomicInteger();
        // The callback is registered before setOverridePath so that this call is counted too.
        m.addRefreshCallback(refreshed::incrementAndGet);
        m.setOverridePath(dir.toString());
        assertEquals("Здравствуй", m.getString("greeting"));

        // After switching to English, the ru override no longer applies and "greeting" comes from
        // the English bundle.
        m.setLocale(Locale.ENGLISH);
        assertEquals("Hello", m.getString("greeting"));
        // Two refreshes were counted: one from setOverridePath and one from setLocale.
        assertEquals(2, refreshed.get());
    }

    @Test
    void processorWritesBundlesFromLocalizedConstants() throws Exception {
        // One constant annotated with a key, a default text and a Russian text is enough to make
        // the processor write one line to each of two bundles.
        String src = "import org.cydebex.core.localization.Localized;\n"
                + "class Strings {\n"
                + "  @Localized(key = \"app.title\", def = \"Title\", ru = \"Заголовок\")\n"
                + "  static final String TITLE = \"app.title\";\n"
                + "}\n";
        JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///Strings.java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return src;
            }
        };
        // This returns null on a runtime that ships without a compiler, so the test needs a JDK.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // -proc:only runs annotation processing without producing classes. The class path lets the
        // Localized annotation resolve, and -AbundleSuffix=test names the output files
        // generated_test*.
        List<String> options = List.of("-d", dir.toString(), "-classpath", System.getProperty("java.class.path"),
                "-AbundleSuffix=test", "-proc:only");
        JavaCompiler.CompilationTask task = compiler.getTask(null, null, null, options, null, List.of(file));
        task.setProcessors(List.of(new LocalizedProcessor()));
        assertTrue(task.call());

        // The def value goes to the base file and the ru value to its _ru sibling, both under
        // localization/ inside the -d folder.
        assertEquals("app.title=Title\n", Files.readString(dir.resolve("localization/generated_test.properties")));
        assertEquals("app.title=Заголовок\n", Files.readString(dir.resolve("localization/generated_test_ru.properties")));
    }

    @Test
    void programKeysHaveTextsInBothLanguages() throws Exception {
        // The keys gather the title constants, each property group's title key, every
        // Plugin.Property.<name>.title and every option key such as
        // Plugin.Property.line.style.dash.
        List<String> keys = new ArrayList<>(List.of(com.dradara.clip.indicator.IndicatorWrap.DEFAULT_SKIN_TITLE_KEY,
                com.dradara.plugin.indicator.IndicatorWrap.DEFAULT_SKIN_TITLE_KEY, ExportDialogs.TEMPLATE_TITLE_KEY,
                "gpxSource", "imageSource", "telemigerSource"));
        for (PropertyGroup g : List.of(PropertyGroup.DEFAULT, PropertyGroup.DATA, PropertyGroup.FONT,
                PropertyGroup.APPEARANCE, PropertyGroup.LAYOUT)) {
            keys.add(g.getTitleKey());
        }
        for (String name : ("boolean border borderWidth cadence color cornerRadius distance electric elevation fitTrack"
                + " font font.name font.size font.style ga geo geoZoom integer line line.dash line.lineColor line.style"
                + " measurement measurement.altitude measurement.distance measurement.format measurement.speed"
                + " measurement.system measurement.temperature measurement.time meteo pressure size slope speed"
                + " temperature text textAlign textTemplate thickness tilt timeZone transparency transparentColor"
                + " videoSource visible watt wheel width").split(" ")) {
            keys.add("Plugin.Property." + name + ".title");
        }
        for (String option : ("font.style.plain font.style.bold font.style.italic line.style.solid line.style.dash"
                + " line.style.dot line.style.dashDot line.style.dashDotDot line.style.longDash line.style.shortDash"
                + " line.style.custom measurement.system.inherit measurement.system.metric measurement.system.imperial"
                + " measurement.system.nautical measurement.system.mixed measurement.format.full"
                + " measurement.format.normal measurement.format.short measurement.format.symbol"
                + " measurement.altitude.meters measurement.altitude.feet measurement.time.h24 measurement.time.h12"
                + " measurement.temperature.celsius measurement.temperature.fahrenheit measurement.temperature.kelvin")
                .split(" ")) {
            keys.add("Plugin.Property." + option);
        }
        // The same key list is checked against both the default bundle and the Russian bundle.
        for (String bundle : List.of("strings", "strings_ru")) {
            Properties texts = new Properties();
            // getResourceAsStream gives null for a missing bundle, which then fails when the
            // reader is built around it.
            try (var in = getClass().getResourceAsStream("/localization/" + bundle + ".properties")) {
                // The file is read through a UTF-8 reader because Properties.load on a raw stream
                // decodes ISO-8859-1 and would garble Cyrillic text.
                texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            for (String key : keys) {
                // The "" default makes a missing key count as blank. The message names the bundle
                // and the key that failed.
                assertFalse(texts.getProperty(key, "").isBlank(), bundle + ": " + key);
            }
        }
    }
}

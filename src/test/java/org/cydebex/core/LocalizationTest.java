package org.cydebex.core;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.cydebex.core.localization.LocalizedManager;
import org.cydebex.core.localization.LocalizedProcessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalizationTest {

    @TempDir
    Path dir;

    @Test
    void managerFallsBackAndOverridesAndRefreshes() throws Exception {
        LocalizedManager m = new LocalizedManager("l10ntest.strings", new Locale("ru", "RU"));
        assertEquals("Привет", m.getString("greeting"));
        assertEquals("Default", m.getString("only.default"));
        assertNull(m.getString("missing"));
        assertNull(new LocalizedManager("no.such.bundle", Locale.ENGLISH).getString("greeting"));

        m.addBundle(getClass().getClassLoader(), "l10ntest.extra");
        assertEquals("Extra", m.getString("extra"));

        Files.writeString(dir.resolve("override_ru.properties"), "greeting=Здравствуй\n");
        AtomicInteger refreshed = new AtomicInteger();
        m.addRefreshCallback(refreshed::incrementAndGet);
        m.setOverridePath(dir.toString());
        assertEquals("Здравствуй", m.getString("greeting"));

        m.setLocale(Locale.ENGLISH);
        assertEquals("Hello", m.getString("greeting"));
        assertEquals(2, refreshed.get());
    }

    @Test
    void processorWritesBundlesFromLocalizedConstants() throws Exception {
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
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        List<String> options = List.of("-d", dir.toString(), "-classpath", System.getProperty("java.class.path"),
                "-AbundleSuffix=test", "-proc:only");
        JavaCompiler.CompilationTask task = compiler.getTask(null, null, null, options, null, List.of(file));
        task.setProcessors(List.of(new LocalizedProcessor()));
        assertTrue(task.call());

        assertEquals("app.title=Title\n", Files.readString(dir.resolve("localization/generated_test.properties")));
        assertEquals("app.title=Заголовок\n", Files.readString(dir.resolve("localization/generated_test_ru.properties")));
    }
}

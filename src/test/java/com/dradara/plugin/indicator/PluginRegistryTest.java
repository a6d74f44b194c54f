/*
 * Builds plugin jars from the example sources and checks that the registry loads a valid one and
 * refuses those whose classes reference java/io/File. buildExampleJar compiles the example sources
 * plus any extra source dirs against the location holding IPlagin and writes the result into the
 * given jar; SidePanelsTest reuses it. The test expects the built-in plugin first, then the jars
 * in the order of their a-, b- and c- prefixes.
 */
package com.dradara.plugin.indicator;

import static org.junit.jupiter.api.Assertions.*;

import com.dradara.plugin.build.JarWriter;
import com.dradara.plugin.build.SourceCompiler;
import com.dradara.plugin.build.SourceFinder;
import com.dradara.sdk.IPlagin;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PluginRegistryTest {

    /** Builds the README's example plugin, plus the extra source dirs, into a jar. */
    public static Path buildExampleJar(Path jar, Path... extraSources) throws Exception {
        List<Path> sources = new ArrayList<>(SourceFinder.listJavaSources(Path.of("examples/hello-plugin")));
        for (Path dir : extraSources) sources.addAll(SourceFinder.listJavaSources(dir));
        // The SDK classpath entry is taken from where IPlagin was loaded, whether that is a jar or
        // a class folder.
        Path sdk = Path.of(IPlagin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        JarWriter.writeJar(jar, SourceCompiler.compileSources(sources, List.of(sdk)), "com.example.hello.HelloPlugin");
        return jar;
    }

    @Test
    void loadsJarsAndRefusesOneOutsideTheWhitelist(@TempDir Path dir) throws Exception {
        buildExampleJar(dir.resolve("plugins/a-hello.jar"));
        Files.createDirectories(dir.resolve("bad"));
        // Leak touches java.io.File, the class named in the errors expected below.
        Files.writeString(dir.resolve("bad/Leak.java"), "package bad; class Leak { Object f = new java.io.File(\"x\"); }");
        buildExampleJar(dir.resolve("plugins/b-refused.jar"), dir.resolve("bad"));
        // the same jar carrying an entry named like the JDK class it uses, which the JDK still serves
        Path named = Files.copy(dir.resolve("plugins/b-refused.jar"), dir.resolve("plugins/c-named.jar"));
        try (FileSystem jar = FileSystems.newFileSystem(named)) {
            Files.createDirectories(jar.getPath("java/io"));
            // The copied entry gives the jar a class file at java/io/File, yet its refusal and
            // error must match the b- jar's.
            Files.copy(jar.getPath("bad/Leak.class"), jar.getPath("java/io/File.class"));
        }

        PluginRegistry registry = new PluginRegistry();
        registry.addPluginDirs(List.of(dir.resolve("plugins")));
        registry.loadAll();

        List<PluginWrap> wraps = new ArrayList<>();
        registry.forEach(wraps::add);
        assertEquals(4, wraps.size());
        assertNull(wraps.get(0).getJarPath()); // the built-in plugin
        PluginWrap hello = registry.findByUid("com.example.hello");
        assertSame(wraps.get(1), hello);
        assertEquals(PluginWrap.Phase.ACTIVE, hello.getPhase());
        assertEquals("com.example.hello.hello", hello.iterator().next().getUID());

        // Both b-refused and c-named must fail with no plugin instance and an error starting with
        // ForbiddenClassException and naming java/io/File.
        for (PluginWrap refused : wraps.subList(2, 4)) {
            assertEquals(PluginWrap.Phase.FAILED, refused.getPhase());
            assertNull(refused.getPlagin());
            assertTrue(refused.getLastError().startsWith("ForbiddenClassException"), refused.getLastError());
            assertTrue(refused.getLastError().contains("java/io/File"), refused.getLastError());
        }
    }
}

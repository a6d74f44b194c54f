/*
 * Packs a map of compiled class bytes into a jar on disk, with a manifest naming the plugin class,
 * and rethrows any I/O failure as PluginBuildException carrying the jar path.
 */
package com.dradara.plugin.build;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/** Пишет jar с классами. */
public final class JarWriter {

    /**
     * Записать jar на диск.
     *
     * @param outputJar     куда писать .jar
     * @param classes       ClassName -> bytes из SourceCompiler
     * @param pluginMainClass FQ-имя класса, который реализует IPlagin (попадёт в Manifest)
     */
    public static void writeJar(Path outputJar, Map<String, byte[]> classes, String pluginMainClass) {
        try {
            Path parent = outputJar.getParent();
            // Creates missing folders; a bare file name has no parent and resolves against the
            // working directory.
            if (parent != null) Files.createDirectories(parent);

            Manifest manifest = new Manifest();
            Attributes main = manifest.getMainAttributes();
            main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
            // With a null class name the manifest holds only its version attribute.
            if (pluginMainClass != null) {
                main.putValue("Dradara-Plugin-Class", pluginMainClass);
            }

            // The three streams close in reverse order, flushing jar, buffer and file; an existing
            // file at this path is truncated and overwritten.
            try (var out = Files.newOutputStream(outputJar);
                 var buffered = new BufferedOutputStream(out);
                 var jos = new JarOutputStream(buffered, manifest)) {

                for (var entry : classes.entrySet()) {
                    // Binary name to entry path, e.g. a.b.C becomes a/b/C.class, and a nested
                    // a.b.C$D becomes a/b/C$D.class.
                    String path = entry.getKey().replace('.', '/') + ".class";
                    JarEntry je = new JarEntry(path);
                    jos.putNextEntry(je);
                    jos.write(entry.getValue());
                    jos.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new PluginBuildException("Не удалось записать jar: " + outputJar, e);
        }
    }
}

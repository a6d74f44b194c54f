package com.dradara.plugin.build;

import com.dradara.sdk.IPlagin;

import java.nio.file.Path;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/** Загружает IPlagin из jar: класс из атрибута манифеста {@code Dradara-Plugin-Class}, который пишет JarWriter. */
public final class PluginLoader {

    public static final String PLUGIN_CLASS_ATTRIBUTE = "Dradara-Plugin-Class";

    /**
     * Creates the plugin class in its own {@link PluginClassLoader} and validates the instance; on
     * failure the class loader is closed and the error rethrown.
     */
    public IPlagin loadPlugin(Path jar) throws Exception {
        String mainClass;
        // The jar is opened here only to read its manifest, and it is closed before the class
        // loader opens it.
        try (JarFile jarFile = new JarFile(jar.toFile())) {
            Manifest manifest = jarFile.getManifest();
            // A jar without a manifest gives null and fails with the same error as a missing
            // attribute.
            mainClass = manifest == null ? null : manifest.getMainAttributes().getValue(PLUGIN_CLASS_ATTRIBUTE);
        }
        if (mainClass == null || mainClass.isBlank()) {
            throw new PluginBuildException("В манифесте нет " + PLUGIN_CLASS_ATTRIBUTE + ": " + jar);
        }
        PluginClassLoader loader = new PluginClassLoader(jar.toUri().toURL(), PluginLoader.class.getClassLoader());
        try {
            Class<?> c = loader.loadClass(mainClass);
            if (!IPlagin.class.isAssignableFrom(c)) {
                throw new PluginBuildException(mainClass + " не реализует IPlagin");
            }
            // A no-argument constructor is required; otherwise NoSuchMethodException reaches the
            // caller after the loader is closed.
            IPlagin plagin = (IPlagin) c.getDeclaredConstructor().newInstance();
            PluginValidator.validatePlugin(plagin);
            return plagin;
        } catch (Exception | LinkageError e) {
            loader.close();
            throw e;
        }
    }
}

/*
 * Runs the full build: list every .java file under a folder, compile them in memory with an empty
 * classpath, pick the one concrete class implementing IPlagin, write all classes into a jar and
 * return a BuildResult. Each step throws PluginBuildException on failure, so the jar is written
 * only after compilation and class discovery succeed. The two build methods run the same steps in
 * the same order.
 */
package com.dradara.plugin.build;

import com.dradara.sdk.IPlagin;

import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PluginBuilder {

    private final SourceFinder scanner = new SourceFinder();
    private final SourceCompiler compiler = new SourceCompiler();
    private final JarWriter jarWriter = new JarWriter();

    /**
     * Полный цикл: сканируем папку → компилируем → пишем jar.
     */
    private BuildResult buildPlugin(Path sourceDir, Path outputJar) {

        // 1) все .java
        List<Path> sources = scanner.listJavaSources(sourceDir);
        // An empty folder is reported here with the folder path, before the compiler is involved.
        if (sources.isEmpty()) {
            throw new PluginBuildException("В папке нет .java-файлов: " + sourceDir);
        }

        // 2) classpath пустой
        List<Path> classpath = List.of();

        // 3) компиляция
        Map<String, byte[]> classBytes = compiler.compileSources(sources, classpath);
        // Compilation can succeed yet emit nothing, e.g. when the files hold only comments or a
        // package line.
        if (classBytes.isEmpty()) {
            throw new PluginBuildException("Компилятор не создал ни одного .class — исходники пустые?");
        }

        // 4) находим IPlagin-класс по всем классам в памяти через временный loader.
        String mainClass = findPluginClass(classBytes);

        // 5) пишем jar
        jarWriter.writeJar(outputJar, classBytes, mainClass);

        // 6) собираем результат
        List<String> classNames = new ArrayList<>(classBytes.keySet());
        return new BuildResult(outputJar, mainClass, classNames);
    }

    /**
     * Тот же цикл, что и buildPlugin: сканирование, компиляция, запись jar.
     */
    private BuildResult buildPluginFromSources(Path sourceDir, Path outputJar) {
        List<Path> sources = scanner.listJavaSources(sourceDir);
        if (sources.isEmpty()) {
            throw new PluginBuildException("В папке нет .java-файлов: " + sourceDir);
        }
        List<Path> classpath = List.of();
        Map<String, byte[]> classBytes = compiler.compileSources(sources, classpath);
        if (classBytes.isEmpty()) {
            throw new PluginBuildException("Компилятор не создал ни одного .class — исходники пустые?");
        }
        String mainClass = findPluginClass(classBytes);
        jarWriter.writeJar(outputJar, classBytes, mainClass);
        List<String> classNames = new ArrayList<>(classBytes.keySet());
        return new BuildResult(outputJar, mainClass, classNames);
    }

    private static String findPluginClass(Map<String, byte[]> classBytes) {
        // The compiled code's references to IPlagin and other host types resolve through the
        // context loader given as parent.
        InMemoryClassLoader loader = new InMemoryClassLoader(classBytes, Thread.currentThread().getContextClassLoader());
        String mainClass = null;
        for (String name : classBytes.keySet()) {
            Class<?> c;
            try {
                c = loader.loadClass(name);
            } catch (Throwable t) {
                continue;
            }
            // Only instantiable classes count; an abstract base or interface extending IPlagin is
            // passed over.
            if (c.isInterface() || Modifier.isAbstract(c.getModifiers())) continue;
            if (IPlagin.class.isAssignableFrom(c)) {
                // A second match stops with an error naming both classes; which pair is named
                // depends on the map's iteration order.
                if (mainClass != null) {
                    throw new PluginBuildException("Найдено несколько классов, реализующих IPlagin: " +
                            mainClass + ", " + name);
                }
                mainClass = name;
            }
        }
        // Reached with null when every class was skipped or none implements IPlagin.
        if (mainClass == null) {
            throw new PluginBuildException("Среди скомпилированных классов нет ни одного, реализующего IPlagin");
        }
        return mainClass;
    }
}

/*
 * Collects every regular file ending in .java at any depth under a folder, sorted by path so the
 * compiler gets them in a stable order.
 */
package com.dradara.plugin.build;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Рекурсивно обходит папку и возвращает все .java-файлы (отсортированными).
 */
public final class SourceFinder {

    public SourceFinder() {}

    public static List<Path> listJavaSources(Path root) {
        // A missing folder or a plain file fails here with a clear message rather than inside
        // Files.walk.
        if (!Files.isDirectory(root)) {
            throw new PluginBuildException("Папка с исходниками не найдена: " + root);
        }
        // Closing the stream releases the directory handles that Files.walk holds open.
        try (Stream<Path> walk = Files.walk(root)) {
            return walk
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(".java"))
                    .sorted()
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new PluginBuildException("Не удалось прочитать " + root, e);
        }
    }
}

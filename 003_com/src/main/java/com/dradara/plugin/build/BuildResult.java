/*
 * Immutable value returned by a build: the jar path, the name of the class implementing IPlagin,
 * and the names of every class packed into the jar.
 */
package com.dradara.plugin.build;

import java.nio.file.Path;
import java.util.List;

/** Результат полной сборки. */
public final class BuildResult {
    private final Path jarPath;
    private final String pluginClassName;
    private final List<String> classNames;

    public BuildResult(Path jarPath, String pluginClassName, List<String> classNames) {
        this.jarPath = jarPath;
        this.pluginClassName = pluginClassName;
        // List.copyOf detaches the list from the caller's and rejects null elements.
        this.classNames = List.copyOf(classNames);
    }

    public Path getJarPath() {
        return jarPath;
    }

    public String getPluginClassName() {
        return pluginClassName;
    }

    private List<String> getClassNames() {
        return classNames;
    }
}

/*
 * Pairs a plugin instance with the path it came from; both are set once in the constructor.
 */
package com.dradara.plugin.build;

import com.dradara.sdk.IPlagin;

import java.nio.file.Path;

/** Загруженный плагин. */
public final class LoadedPlugin {
    private final Path path;
    private final IPlagin plugin;

    public LoadedPlugin(Path path, IPlagin plugin) {
        this.path = path;
        this.plugin = plugin;
    }

    private Path getPath() { return path; }
    private IPlagin getPlugin() { return plugin; }
}

package com.dradara.plugin.discovery;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans filesystem directories and returns all {@code .jar} files found directly inside them.
 *
 * <p>Scanning is <em>non-recursive</em>.
 */
public final class PluginDiscovery {

    private static final Logger LOG = LoggerFactory.getLogger(PluginDiscovery.class);

    private PluginDiscovery() {
    }

    /**
     * Returns all regular files with a {@code .jar} extension found directly inside any of the
     * supplied directories.
     *
     * <p>Directories that do not exist or are not directories are silently skipped. Files inside
     * the directories are <em>not</em> included recursively.
     *
     * @param pluginDirs one or more directories to scan; null entries are skipped
     * @return list of discovered JAR paths (may be empty, never null)
     */
    public static List<Path> discoverJars(List<Path> pluginDirs) {
        List<Path> jars = new ArrayList<>();

        // A null or empty list returns a new, modifiable empty list, not null.
        if (pluginDirs == null || pluginDirs.isEmpty()) {
            return jars;
        }

        for (Path dir : pluginDirs) {
            if (dir == null || !Files.isDirectory(dir)) {
                continue; // non-existent or non-directory entry — skip silently
            }

            // Files.list must be closed to release the directory handle, hence try-with-resources.
            try (Stream<Path> stream = Files.list(dir)) {
                stream
                        .filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".jar"))
                        .sorted()
                        .forEach(jars::add);
            } catch (IOException ex) {
                // A directory that cannot be read is logged and skipped; jars already found in
                // other directories are kept.
                LOG.error("PluginsDiscovery: failed to scan '{}': {}", dir, ex.getMessage(), ex);
            }
        }

        return jars;
    }
}

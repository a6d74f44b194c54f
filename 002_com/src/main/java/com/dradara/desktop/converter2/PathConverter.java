/*
 * Converts between NIO Path objects and their string form for JavaFX controls. Null passes through
 * unchanged, and text that Paths.get rejects as an invalid path is logged and yields null.
 */
package com.dradara.desktop.converter2;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathConverter extends StringConverter<Path> {

    private static final Logger log = LoggerFactory.getLogger(PathConverter.class);

    private static String pathToString(Path path) {
        if (path == null) {
            return null;
        }

        return path.toString();
    }

    private static Path stringToPath(String value) {
        if (value == null) {
            return null;
        }

        try {
            // Paths.get uses the default file system, so which strings are rejected depends on the
            // platform.
            return Paths.get(value);
        } catch (InvalidPathException e) {
            log.error("Could not parse path from " + value, e);
            return null;
        }
    }

    @Override
    public Path fromString(String string) {
        return stringToPath(string);
    }

    @Override
    public String toString(Path object) {
        return pathToString(object);
    }
}

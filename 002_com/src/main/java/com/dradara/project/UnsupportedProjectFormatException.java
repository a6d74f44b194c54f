package com.dradara.project;

import java.nio.file.Path;

/**
 * Выбрасывается, когда открываемый файл имеет формат {@code .vtkproj},
 * который не поддерживается.
 */
public final class UnsupportedProjectFormatException extends RuntimeException {

    private final Path path;

    public UnsupportedProjectFormatException(Path path) {
        // The path is also part of the message, so logging the exception alone identifies the
        // file.
        super("Unsupported project format: " + path);
        this.path = path;
    }

    /** Full path of offending file. */
    public Path getPath() {
        return path;
    }
}

/*
 * Unchecked error thrown by Project's open helpers for .vtkproj files; the message names the path.
 */
package com.dradara.project;

import java.nio.file.Path;

import lombok.AccessLevel;
import lombok.Getter;

public final class ProjectFormatException extends RuntimeException {
    @Getter(AccessLevel.PRIVATE)
    private final Path path;

    public ProjectFormatException(Path path) {
        super("Unsupported project format: " + path);
        this.path = path;
    }

}

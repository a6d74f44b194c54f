/*
 * Unchecked error for any failure in scanning, compiling, validating or packing a plugin; when
 * given compiler diagnostics it appends them to the message and keeps a copy.
 */
package com.dradara.plugin.build;

import java.util.Collections;
import java.util.List;

/** Ошибка сборки плагина (компиляция, проверка, упаковка jar). */
public final class PluginBuildException extends RuntimeException {

    private final List<CompileDiagnostic> diagnostics;

    public PluginBuildException(String message) {
        super(message);
        // Constructors without diagnostics store an empty list, never null.
        this.diagnostics = Collections.emptyList();
    }

    public PluginBuildException(String message, Throwable cause) {
        super(message, cause);
        this.diagnostics = Collections.emptyList();
    }

    public PluginBuildException(String message, List<CompileDiagnostic> diagnostics) {
        // The message gains one line per diagnostic in CompileDiagnostic.toString form, e.g. text
        // then "\n[ERROR] A.java:3:5 cannot find symbol".
        super(formatMessage(message, diagnostics));
        this.diagnostics = List.copyOf(diagnostics);
    }

    private List<CompileDiagnostic> getDiagnostics() {
        return diagnostics;
    }

    private static String formatMessage(String message, List<CompileDiagnostic> diagnostics) {
        StringBuilder b = new StringBuilder(message);
        for (CompileDiagnostic d : diagnostics) {
            b.append('\n').append(d);
        }
        return b.toString();
    }
}

/*
 * Holds one compiler diagnostic as plain strings and numbers, so it outlives the compiler's
 * objects; toString renders it as one line for error messages.
 */
package com.dradara.plugin.build;

/** Diagnostic из javax.tools в виде простого значения. */
public final class CompileDiagnostic {
    private final String fileName;
    private final long line;
    private final long column;
    private final String kind;
    private final String message;

    public CompileDiagnostic(String fileName, long line, long column, String kind, String message) {
        this.fileName = fileName;
        this.line = line;
        this.column = column;
        this.kind = kind;
        this.message = message;
    }

    private String getFileName() {
        return fileName;
    }

    private long getLine() {
        return line;
    }

    private long getColumn() {
        return column;
    }

    private String getKind() {
        return kind;
    }

    private String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append('[').append(kind).append(']').append(' ');
        // Without a source file the text is just "[KIND] message".
        if (fileName != null) {
            b.append(fileName);
            if (line >= 0) {
                b.append(':').append(line);
                if (column >= 0) b.append(':').append(column);
            }
            b.append(' ');
        }
        b.append(message);
        return b.toString();
    }
}

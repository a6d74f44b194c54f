/*
 * Compiles source files into bytecode held in memory with the JDK's javax.tools compiler. Each
 * file is read as UTF-8 and handed over as an in-memory source; a forwarding file manager turns
 * every class the compiler writes into a byte buffer instead of a disk file. On failure the
 * collected diagnostics become CompileDiagnostic values inside a PluginBuildException; on success
 * the buffers come back as a map from binary class name to bytes.
 */
package com.dradara.plugin.build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

/**
 * Компилирует .java-исходники в память через {@link JavaCompiler}.
 */
public final class SourceCompiler {

    /**
     * Скомпилировать исходники. Результат — Map className -> bytes.
     */
    public static Map<String, byte[]> compileSources(List<Path> sources,
                                                      List<Path> classpath) {
        if (sources.isEmpty()) {
            throw new PluginBuildException("Нет исходников для компиляции");
        }

        // Null means the running Java has no compiler module, as with a plain JRE.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            throw new PluginBuildException(
                    "JavaCompiler недоступен — приложение должно работать на JDK, а не на JRE");
        }

        List<JavaFileObject> inputFiles = new ArrayList<>(sources.size());
        for (Path file : sources) {
            try {
                // Every file is read up front, so one unreadable file stops the build before
                // compiling starts.
                String content = Files.readString(file, StandardCharsets.UTF_8);
                inputFiles.add(new InMemorySource(qualifiedName(file, content), content));
            } catch (IOException e) {
                throw new PluginBuildException("Не удалось прочитать " + file, e);
            }
        }

        DiagnosticCollector<JavaFileObject> diag = new DiagnosticCollector<>();
        // One collector gathers diagnostics from both the file manager and the compilation;
        // Locale.ROOT picks the compiler's base messages regardless of the host's default locale.
        StandardJavaFileManager fm = compiler.getStandardFileManager(diag, Locale.ROOT, StandardCharsets.UTF_8);

        // A null or empty classpath leaves the file manager's default class path in place.
        if (classpath != null && !classpath.isEmpty()) {
            List<File> files = new ArrayList<>(classpath.size());
            for (Path p : classpath) {
                files.add(p.toFile());
            }
            try {
                fm.setLocation(StandardLocation.CLASS_PATH, files);
            } catch (IOException e) {
                throw new PluginBuildException("Не удалось установить classpath", e);
            }
        }

        // перехватываем записи .class в память
        OutputFileManager outFm = new OutputFileManager(fm);

        // A null writer sends extra compiler output to System.err; a null class list means no
        // classes for annotation processing, which -proc:none switches off anyway.
        JavaCompiler.CompilationTask task = compiler.getTask(
                null,
                outFm,
                diag,
                List.of("-proc:none", "-encoding", "UTF-8"),
                null,
                inputFiles);

        boolean ok;
        try {
            // False means compile errors; exceptions thrown from inside the compiler are wrapped
            // so callers only ever see PluginBuildException.
            ok = task.call();
        } catch (RuntimeException e) {
            throw new PluginBuildException("Компилятор упал с исключением", e);
        }

        if (!ok) {
            List<CompileDiagnostic> lines = new ArrayList<>();
            for (Diagnostic<? extends JavaFileObject> d : diag.getDiagnostics()) {
                lines.add(new CompileDiagnostic(
                        d.getSource() == null ? null : d.getSource().getName(),
                        d.getLineNumber(),
                        d.getColumnNumber(),
                        d.getKind().name(),
                        d.getMessage(Locale.ROOT)));
            }
            throw new PluginBuildException("Компиляция провалилась", lines);
        }

        // Nested and anonymous classes come back as separate entries, e.g. a.B$1 next to a.B.
        return outFm.collectOutputs();
    }

    /** Читаем fqName из имени файла и первой строки `package ...;` (best-effort). */
    private static String qualifiedName(Path file, String content) {
        // Builds the name from the file name plus the package from the first package line,
        // scanning from the top and giving up at an import, public, class or interface line. For
        // Foo.java starting "package x.y;" the result is x.y.Foo; with no package line, or one
        // without a semicolon, it is just Foo. The name only shapes the source URI.
        String pkg = "";
        for (String line : content.split("\\r?\\n", 50)) {
            line = line.trim();
            if (line.startsWith("package ")) {
                int end = line.indexOf(';');
                if (end > 0) {
                    pkg = line.substring("package ".length(), end).trim();
                }
                break;
            }
            if (line.startsWith("import ") || line.startsWith("public ")
                    || line.startsWith("class ") || line.startsWith("interface ")) {
                break;
            }
        }
        String simple = file.getFileName().toString();
        if (simple.endsWith(".java")) {
            simple = simple.substring(0, simple.length() - 5);
        }
        return pkg.isEmpty() ? simple : pkg + "." + simple;
    }

    // ─── приватный стейт ────────────────────────────────────────────────────

    private static final class InMemorySource extends SimpleJavaFileObject {
        private final String source;

        InMemorySource(String qualifiedName, String source) {
            super(URI.create("string:///" + qualifiedName.replace('.', '/') + Kind.SOURCE.extension),
                    Kind.SOURCE);
            this.source = source;
        }

        @Override
        public final CharSequence getCharContent(boolean ignoreEncodingErrors) {
            // Returns the text read earlier, so the compiler never reopens the file and
            // ignoreEncodingErrors has no effect.
            return source;
        }
    }

    /**
     * Forwards every file-manager call to the standard manager except class output, which becomes
     * in-memory buffers keyed by class name.
     */
    private static final class OutputFileManager extends ForwardingJavaFileManager<StandardJavaFileManager> {

        private final Map<String, ClassOutput> outputs = new HashMap<>();

        OutputFileManager(StandardJavaFileManager delegate) {
            super(delegate);
        }

        @Override
        public final JavaFileObject getJavaFileForOutput(JavaFileManager.Location location, String className,
                                                         JavaFileObject.Kind kind, FileObject sibling) {
            // Called once per emitted class; location, kind and sibling are ignored, and a
            // repeated name replaces the earlier buffer.
            ClassOutput output = new ClassOutput(className);
            outputs.put(className, output);
            return output;
        }

        final Map<String, byte[]> collectOutputs() {
            Map<String, byte[]> result = new HashMap<>();
            outputs.forEach((name, output) -> result.put(name, output.toBytes()));
            return result;
        }
    }

    /**
     * Its stream is a ByteArrayOutputStream, whose close has no effect, so the bytes stay readable
     * after the compiler closes it.
     */
    private static final class ClassOutput extends SimpleJavaFileObject {

        private final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        ClassOutput(String className) {
            super(URI.create("bytes:///" + className.replace('.', '/') + Kind.CLASS.extension),
                    Kind.CLASS);
        }

        @Override
        public final OutputStream openOutputStream() {
            return baos;
        }

        final byte[] toBytes() {
            return baos.toByteArray();
        }
    }
}

/*
 * Annotation processor that turns @Localized annotations into generated properties bundles, one
 * per locale ("def" and "ru"). In each non-final round it gathers annotations two ways for each
 * locale: through the round's annotated elements, and through a javac tree scan that can also
 * evaluate constant expressions. It merges the two sets, marks keys that carry conflicting values,
 * and appends the result to the shared per-locale map. Only the final round writes files, placing
 * them under localization/ in the class output root.
 */
package org.cydebex.core.localization;

import com.google.auto.service.AutoService;
import com.sun.source.tree.AnnotationTree;
import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.BinaryTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.IdentifierTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MemberSelectTree;
import com.sun.source.tree.Tree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.TreePath;
import com.sun.source.util.TreePathScanner;
import com.sun.source.util.Trees;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.Processor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedOptions;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.DeclaredType;
import javax.tools.Diagnostic;
import javax.tools.StandardLocation;

import org.cydebex.core.localization.entries.AbstractEntry;
import org.cydebex.core.localization.entries.DuplicateEntry;
import org.cydebex.core.localization.entries.Entry;

/**
 * The bundleSuffix option, passed to javac as -AbundleSuffix=value, is declared here so the
 * compiler accepts it as recognized.
 */
@SupportedAnnotationTypes("org.cydebex.core.localization.Localized")
@SupportedSourceVersion(SourceVersion.RELEASE_21)
@SupportedOptions("bundleSuffix")
@AutoService(Processor.class)
public class LocalizedProcessor extends AbstractProcessor {
    /**
     * Locale id whose file gets no locale suffix; any locale other than RU_LOCALE also reads the
     * def values.
     */
    private static final String DEF_LOCALE = "def";
    private static final String RU_LOCALE = "ru";

    private static final String OUTPUT_DIR = "localization/";
    /**
     * buildFileName fills the placeholders: {suffix} becomes "_" plus the bundle suffix or
     * nothing, and {locale} becomes "_ru" or nothing for the default locale.
     */
    private static final String FILE_TEMPLATE = "generated{suffix}{locale}.properties";

    public static final String OPTION_BUNDLE_SUFFIX = "bundleSuffix";

    /**
     * Stays empty unless init finds the option; it is stored trimmed, so a blank option also
     * yields no suffix.
     */
    private String bundleSuffix = "";
    private Filer mFiler;
    /**
     * Null when the compiler offers no tree API, in which case only reflectively found annotations
     * are collected.
     */
    private Trees mTrees;

    /**
     * Example: suffix "core" with "ru" gives generated_core_ru.properties, and with "def" gives
     * generated_core.properties; with no suffix, "def" gives generated.properties.
     */
    private String buildFileName(String locale) {
        String localeSuf = DEF_LOCALE.equals(locale) ? "" : "_" + locale;
        return FILE_TEMPLATE
                .replace("{suffix}", bundleSuffix.isEmpty() ? "" : "_" + bundleSuffix)
                .replace("{locale}", localeSuf);
    }

    private String buildOutputPath(String locale) {
        return OUTPUT_DIR + buildFileName(locale);
    }

    /**
     * Any locale besides "ru" falls to def(), so an unknown locale reuses the default text.
     */
    private static String localizedValue(Localized localized, String locale) {
        return switch (locale) {
            case RU_LOCALE -> localized.ru();
            default -> localized.def();
        };
    }

    /**
     * Finds the class output root by asking the Filer for a throwaway resource in the root package
     * and taking the parent of its URI, then resolves fileName under that root.
     */
    private URI resolveOutputUri(String fileName) throws IOException, URISyntaxException {
        String tmpPath = mFiler.getResource(StandardLocation.CLASS_OUTPUT, "", "dummy" + System.currentTimeMillis())
                .toUri().toString();
        if (tmpPath.startsWith("file:")) {
            if (!tmpPath.startsWith("file://")) {
                tmpPath = "file://" + tmpPath.substring("file:".length());
            }
        } else {
            tmpPath = "file://" + tmpPath;
        }
        Path buildClassPath = Paths.get(new URI(tmpPath));
        // The dummy lies directly under the output root, so its parent is that root;
        // "localization/generated_ru.properties" therefore lands in the root's localization
        // folder.
        return buildClassPath.getParent().resolve(fileName).toUri();
    }

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        mFiler = processingEnv.getFiler();
        String opt = processingEnv.getOptions().get(OPTION_BUNDLE_SUFFIX);
        this.bundleSuffix = (opt == null) ? "" : opt.trim();
        try {
            // Trees.instance throws IllegalArgumentException for a processing environment it
            // cannot work with; the null stored here makes collectAnnotationEntries skip its scan
            // instead of failing.
            mTrees = Trees.instance(processingEnv);
        } catch (IllegalArgumentException e) {
            mTrees = null;
        }
    }

    /**
     * Holds what the tree scan parsed from one annotation; def and ru are never null, because an
     * absent value becomes the empty string.
     */
    private static final class LocalizedDefinition {
        final String key;
        final String def;
        final String ru;

        LocalizedDefinition(String key, String def, String ru) {
            this.key = key;
            this.def = (def == null) ? "" : def;
            this.ru = (ru == null) ? "" : ru;
        }

        String valueFor(String locale) {
            // Same rule as localizedValue: only "ru" selects the Russian text.
            return RU_LOCALE.equals(locale) ? ru : def;
        }
    }

    /**
     * Maps each locale to its finished entries. Every round appends to the locale's list, so all
     * rounds' results are written.
     */
    private final HashMap<String, ArrayList<AbstractEntry>> map = new HashMap<>();

    /**
     * Walks the full source tree of every root element in the round and adds a definition for each
     * annotation whose type is written as Localized or ends in .Localized and that has a
     * resolvable key. It matches by written name rather than resolved type, and it also sees
     * annotations the reflective lookup does not report, such as those on local variables.
     */
    private void collectAnnotationEntries(RoundEnvironment roundEnv,
                                           ArrayList<LocalizedDefinition> collected) {
        if (mTrees == null) {
            this.processingEnv.getMessager().printMessage(
                    Diagnostic.Kind.NOTE,
                    "[LocalizedProcessor] mTrees is null — AST scan skipped");
            return;
        }

        int rootCount = roundEnv.getRootElements().size();

        collected.size();
        this.processingEnv.getMessager().printMessage(
                Diagnostic.Kind.NOTE,
                "[LocalizedProcessor] AST scan: rootCount=" + rootCount);

        for (Element root : roundEnv.getRootElements()) {
            TreePath rootPath = mTrees.getPath(root);
            // getPath gives null when no tree is available for the element; such roots are
            // skipped.
            if (rootPath == null) continue;

            new TreePathScanner<Void, Void>() {
                @Override
                public Void visitAnnotation(AnnotationTree node, Void unused) {
                    if (isLocalizedAnnotation(node)) {
                        LocalizedDefinition def = parseLocalizedAnnotation(node);
                        if (def != null && def.key != null) {
                            collected.add(def);
                        }
                    }
                    // Calling super keeps the scan descending, so annotations nested inside this
                    // one are visited too.
                    return super.visitAnnotation(node, unused);
                }

                private boolean isLocalizedAnnotation(AnnotationTree node) {
                    String typeName = node.getAnnotationType().toString();
                    return "Localized".equals(typeName) || typeName.endsWith(".Localized");
                }

                private LocalizedDefinition parseLocalizedAnnotation(AnnotationTree node) {
                    String key = null, def = null, ru = null;
                    for (ExpressionTree arg : node.getArguments()) {
                        // Only named arguments are read, so a bare @Localized("x") value
                        // contributes nothing; a member whose value cannot be evaluated stays
                        // unset.
                        if (arg instanceof AssignmentTree assign) {
                            String name = assign.getVariable().toString();
                            // getCurrentPath points at this annotation, so identifiers resolve
                            // against the classes that enclose it.
                            String value = evaluateExpression(assign.getExpression(), getCurrentPath());
                            if (value == null) continue;

                            switch (name) {
                                case "key" -> key = value;
                                case "def" -> def = value;
                                case "ru" -> ru = value;
                            }
                        }
                    }
                    // Without a key the annotation is dropped; a missing def or ru becomes an
                    // empty string in the constructor.
                    return (key != null) ? new LocalizedDefinition(key, def, ru) : null;
                }
            }.scan(rootPath, null);
        }
    }

    /**
     * Вычисляет значение выражения — поддерживает строки, идентификаторы, конкатенацию.
     */
    private String evaluateExpression(Tree expr, TreePath currentPath) {
        // String literals are returned as is and other literals as their text, e.g. 5 gives "5"; a
        // null literal gives null.
        if (expr instanceof LiteralTree literal) {
            Object value = literal.getValue();
            return value instanceof String str ? str : (value != null ? value.toString() : null);
        }

        // Concatenation succeeds only if both sides resolve: "a" + NAME with NAME = "b" gives
        // "ab", while one unresolvable side makes the whole result null.
        if (expr instanceof BinaryTree binary && binary.getKind() == Tree.Kind.PLUS) {
            String left = evaluateExpression(binary.getLeftOperand(), currentPath);
            String right = evaluateExpression(binary.getRightOperand(), currentPath);
            return (left != null && right != null) ? left + right : null;
        }

        if (expr instanceof IdentifierTree ident) {
            return resolveIdentifier(ident.getName().toString(), currentPath);
        }

        if (expr instanceof MemberSelectTree) {
            // Квалифицированные ссылки (SomeClass.CONST) не разрешаются
            return null;
        }

        return null;
    }

    /**
     * Разрешает идентификатор (поле класса) через AST.
     */
    private String resolveIdentifier(String name, TreePath currentPath) {
        // Идём вверх по AST до родительского класса
        TreePath walker = currentPath;
        // Checks the nearest enclosing class first, then each outer class, so a field in an inner
        // class shadows an outer one of the same name. A field counts only if it has an
        // initializer that itself evaluates; otherwise the search moves outward.
        while (walker != null) {
            Tree leaf = walker.getLeaf();
            if (leaf instanceof ClassTree classTree) {
                // Ищем поле с нужным именем
                for (Tree member : classTree.getMembers()) {
                    if (member instanceof VariableTree field
                            && field.getName().contentEquals(name)) {
                        ExpressionTree init = field.getInitializer();
                        if (init != null) {
                            // Рекурсивно вычисляем инициализатор, передавая путь к полю
                            String value = evaluateExpression(init, new TreePath(walker, field));
                            if (value != null) return value;
                        }
                    }
                }
            }
            walker = walker.getParentPath();
        }

        // Если не нашли — попробуем через Element как fallback
        TreePath classPath = findEnclosingClass(currentPath);
        if (classPath != null) {
            // Any failure while getting the element or its constants is swallowed and gives null.
            try {
                Element classElem = mTrees.getElement(classPath);
                if (classElem instanceof TypeElement typeElem) {
                    Object constant = findConstantValue(typeElem, name);
                    return constant instanceof String str ? str :
                            (constant != null ? constant.toString() : null);
                }
            } catch (Throwable ignored) {}
        }

        return null;
    }

    /**
     * Находит путь к внешнему классу.
     */
    private TreePath findEnclosingClass(TreePath path) {
        TreePath walker = path;
        TreePath lastClassPath = null;
        // lastClassPath is overwritten on every class met while climbing, so the result is the
        // outermost class, not the nearest one; it is null if the path holds no class.
        while (walker != null) {
            if (walker.getLeaf() instanceof ClassTree) {
                lastClassPath = walker;
            }
            walker = walker.getParentPath();
        }
        return lastClassPath;
    }

    /**
     * Ищет константу в классе и его суперклассах.
     */
    private Object findConstantValue(TypeElement type, String name) {
        TypeElement current = type;
        // Only fields with a compile-time constant value count. The climb follows superclasses
        // until a superclass is not a declared type, as with java.lang.Object, whose superclass
        // has no declared type.
        while (current != null) {
            for (Element enclosed : current.getEnclosedElements()) {
                if (enclosed.getKind() == ElementKind.FIELD
                        && enclosed.getSimpleName().contentEquals(name)
                        && enclosed instanceof VariableElement field) {
                    Object value = field.getConstantValue();
                    if (value != null) return value;
                }
            }
            if (current.getSuperclass() instanceof DeclaredType dt
                    && dt.asElement() instanceof TypeElement superClass) {
                current = superClass;
            } else {
                break;
            }
        }
        return null;
    }

    /**
     * Builds one locale's entries for the current round; generateAllLocales calls it once per
     * locale, so both lookups run twice per round.
     */
    private void generateEntries(Set<? extends TypeElement> annotations,
                                 RoundEnvironment roundEnv,
                                 String locale) {
        // Annotations found reflectively and through the tree scan are both added. An annotation
        // seen both ways keeps only its reflective value.
        Set<Element> allItems = new LinkedHashSet<>(
                roundEnv.getElementsAnnotatedWith(Localized.class));
        ArrayList<AbstractEntry> entries = new ArrayList<>();
        Set<String> reflectedKeys = new LinkedHashSet<>();

        for (Element element : allItems) {
            Localized annotation = element.getAnnotation(Localized.class);
            if (annotation == null) {
                continue;
            }

            entries.add(new Entry(annotation.key(), localizedValue(annotation, locale)));
            reflectedKeys.add(annotation.key());
        }

        // Collect annotation-style @Localized entries too
        ArrayList<LocalizedDefinition> collected = new ArrayList<>();
        collectAnnotationEntries(roundEnv, collected);
        // Two tree-found definitions that share a key absent from reflectedKeys are both added
        // here; the loop below decides between them.
        for (LocalizedDefinition item : collected) {
            if (reflectedKeys.contains(item.key)) {
                continue;
            }
            entries.add(new Entry(item.key, item.valueFor(locale)));
        }

        Comparator<String> comparatorString = Comparator.comparing(String::toString);
        // Sorting by the written line fixes the file order and decides which value of a repeated
        // key is kept as the plain entry: the one whose line sorts first.
        entries.sort((a, b) -> comparatorString.compare(a.toLine(), b.toLine()));

        HashMap<String, Entry> map = new HashMap<>();
        ArrayList<AbstractEntry> result = new ArrayList<>();
        HashMap<String, String> secondaryLocale = new HashMap<>();

        // Per key, the first entry is kept, a later one with the same value is dropped, and one
        // with a different value is written as a DuplicateEntry. Example for key k with sorted
        // values A, A, B: the first A is kept, the second A is dropped, and B becomes a
        // DuplicateEntry. Detection covers only this call, not keys from earlier rounds.
        for (AbstractEntry entry : entries) {
            if (!(entry instanceof Entry)) {
                result.add(entry);
                continue;
            }

            Entry e = (Entry) entry;
            String secondaryValue = secondaryLocale.get(e.getKey());
            if (secondaryValue != null && secondaryValue.equals(e.getValue())) {
                continue;
            }

            if (map.containsKey(e.getKey())) {
                result.add(new DuplicateEntry(e));
            } else {
                result.add(e);
                map.put(e.getKey(), e);
                secondaryLocale.put(e.getKey(), e.getValue());
            }
        }

        // Appending to any earlier list keeps entries from previous rounds for that locale.
        this.map.computeIfAbsent(locale, k -> new ArrayList<>()).addAll(result);
    }

    private void generateAllLocales(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        generateEntries(annotations, roundEnv, DEF_LOCALE);
        generateEntries(annotations, roundEnv, RU_LOCALE);
    }

    /**
     * An existing file is deleted and recreated, so its content is fully replaced. A bad path or
     * failed write becomes an error diagnostic, which fails the compilation.
     */
    private void writeLocaleFile(String locale, ArrayList<AbstractEntry> entries) {
        String path = buildOutputPath(locale);
        try {
            URI uri = resolveOutputUri(path);
            File file = new File(uri);
            if (file.exists()) {
                // Delete file if exists for update content.
                file.delete();
            }
            File dir = new File(file.getParent());
            // Creates localization/ under the output root when it does not exist yet.
            dir.mkdirs();

            try (OutputStream out = new FileOutputStream(file)) {
                LocalizationFiles.writeEntries(entries, out);
                out.close();
            }
        } catch (URISyntaxException | IOException e) {
            reportError("Unable to create " + path + ", " + e);
        }
    }

    private void writeAllFiles() {
        // Writes one file for each locale gathered in any round; HashMap iteration gives no fixed
        // order between the files.
        this.map.forEach(this::writeLocaleFile);
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // Files are written only in the final round, after every round has appended its entries;
        // returning true claims @Localized so later processors are not offered it.
        if (roundEnv.processingOver()) {
            writeAllFiles();
        } else {
            generateAllLocales(annotations, roundEnv);
        }
        return true;
    }

    /**
     * Adds a fixed prefix to the message and reports it as an error through the compiler's
     * messager.
     */
    private void reportError(String message) {
        processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "FATAL ERROR: " + message);
    }
}

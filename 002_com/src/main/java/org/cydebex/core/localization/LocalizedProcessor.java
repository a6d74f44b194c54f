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
import javax.lang.model.type.TypeMirror;
import javax.tools.Diagnostic;
import javax.tools.StandardLocation;

import org.cydebex.core.localization.entries.AbstractEntry;
import org.cydebex.core.localization.entries.DuplicateEntry;
import org.cydebex.core.localization.entries.Entry;

@SupportedAnnotationTypes("org.cydebex.core.localization.Localized")
@SupportedSourceVersion(SourceVersion.RELEASE_21)
@SupportedOptions("bundleSuffix")
@AutoService(Processor.class)
public class LocalizedProcessor extends AbstractProcessor {

    /*
     * default locale for non-specific translations
     */
    private static final String LOCALE_DEF = "def";

    /*
     * supported locales
     */
    private static final String LOCALE_RU = "ru";

    /*
     * directory for saving translation files
     */
    private static final String FILE_DIR = "localization/";

    /*
     * Pattern for saving generated translation files
     */
    private static final String FILE_TEMPLATE = "generated{suffix}{locale}.properties";

    /*
     * option bundleSuffix
     * allows specifying a specific {suffix} in FILE_TEMPLATE
     */
    public static final String OPTION_BUNDLE_SUFFIX = "bundleSuffix";

    private String mBundleSuffix = "";

    private String getFileName(String locale) {
        // The default locale has no locale suffix, so its file acts as the base bundle.
        String localeSuffix = LOCALE_DEF.equals(locale) ? "" : "_" + locale;
        return FILE_TEMPLATE
                .replace("{suffix}", mBundleSuffix.isEmpty() ? "" : "_" + mBundleSuffix)
                .replace("{locale}", localeSuffix);
    }

    private String getResourceFile(String locale) {
        return FILE_DIR + getFileName(locale);
    }

    private static String getText(Localized annotation, String locale) {
        return switch (locale) {
            case LOCALE_RU -> annotation.ru();
            // Any locale other than "ru" falls back to the def text.
            default -> annotation.def();
        };
    }

    private Filer filer;

    private Trees mTrees;

    private URI getAppResourceFile(String fileName) throws IOException, URISyntaxException {

        // A throwaway resource name is created only to learn where CLASS_OUTPUT lives on disk. The
        // time suffix keeps repeated calls from asking the Filer for the same name twice. Only the
        // parent directory of the returned URI is used.
        String dummyURI = filer.getResource(StandardLocation.CLASS_OUTPUT, "", "dummy" + System.currentTimeMillis())
                .toUri().toString();

        // How we treat URI might differ between platforms, so normalize to expected class+scheme
        // i.e. "file://___/dummy<number>"
        if (dummyURI.startsWith("file:")) {
            if (!dummyURI.startsWith("file://"))
                dummyURI = "file://" + dummyURI.substring(5);
        } else
            dummyURI = "file://" + dummyURI;

        java.nio.file.Path appPath = java.nio.file.Paths.get(new URI(dummyURI)).getParent();
        return appPath.resolve(fileName).toUri();
    }

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);

        filer = processingEnv.getFiler();

        // With the option set to "app", the files are named generated_app.properties and
        // generated_app_ru.properties. With no option or a blank one, they are
        // generated.properties and generated_ru.properties.
        mBundleSuffix = processingEnv.getOptions().get(OPTION_BUNDLE_SUFFIX);
        mBundleSuffix = mBundleSuffix == null ? "" : mBundleSuffix.trim();

        /* Trees is not available in every compiler environment.
         * When it is missing, mTrees stays null and the AST scan is skipped. */
        try {
            // Trees.instance throws for environments other than javac, which leaves only
            // element-based collection.
            mTrees = Trees.instance(processingEnv);
        } catch (IllegalArgumentException e) {
            // there is no Trees in this environment
            mTrees = null;
        }
    }

    /*
     * per-locale resulting list of entries
     */
    private final HashMap<String, ArrayList<AbstractEntry>> mResult = new HashMap<>();

    private void processAnnotations(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv, String locale) {
        // collect annotated Elements for the locale
        Set<Element> locElement = new LinkedHashSet<>(roundEnv.getElementsAnnotatedWith(Localized.class));

        ArrayList<AbstractEntry> entries = new ArrayList<>();
        for (Element elm : locElement) {
            Localized localized = elm.getAnnotation(Localized.class);
            if (localized == null)
                continue;

            AbstractEntry entry = new Entry(localized.key(), getText(localized, locale));

            entries.add(entry);
        }

        // scan the AST for @Localized annotations, resolving their string arguments
        // (e.g. concatenated constants like LANG + ".key").
        // Skipped when mTrees is null.
        ArrayList<AstLocalized> astLocalized = new ArrayList<>();
        // The same annotation can be found both by the element query and by the AST scan, and the
        // two may resolve to different text. Full duplicates are dropped in the dedup pass below;
        // differing values become DuplicateEntry lines.
        collectFromAst(roundEnv, astLocalized);
        for (AstLocalized a : astLocalized) {
            String text = a.getText(locale);
            if (text != null)
                entries.add(new Entry(a.key, text));
        }

        Comparator<String> comparator = Comparator.comparing(String::toString);
        // Sorting by the full output line puts equal keys next to each other, and for one key the
        // smaller line comes first. That first entry is the one kept as the plain Entry. Any later
        // entry with the same key but a different value becomes a DuplicateEntry. For example, a=x
        // and a=y keep a=x and mark a=y as a duplicate.
        entries.sort((o1, o2) -> comparator.compare(o1.toLine(), o2.toLine()));

        HashMap<String, Entry> keyMap = new HashMap<>();
        ArrayList<AbstractEntry> result = new ArrayList<>();

        HashMap<String, String> valueMap = new HashMap<>();
        for (AbstractEntry entry : entries) {
            // Entries of other kinds bypass deduplication and keep their sorted position. In the
            // shown code every entry is an Entry, so this branch does not run.
            if (!(entry instanceof Entry)) {
                result.add(entry);
                continue;
            }

            Entry fEntry = (Entry) entry;

            // skip full duplicates
            String val = valueMap.get(fEntry.getKey());
            // An entry whose key and value both match the first kept entry is dropped silently.
            // Only the first value per key is recorded in valueMap, so a third entry repeating a
            // DuplicateEntry's value is still emitted again as a duplicate.
            if (val != null && val.equals(fEntry.getValue()))
                continue;

            if (keyMap.containsKey(fEntry.getKey()))
                result.add(new DuplicateEntry(fEntry));
            else {
                result.add(fEntry);
                keyMap.put(fEntry.getKey(), fEntry);
                valueMap.put(fEntry.getKey(), fEntry.getValue());
            }
        }

        mResult.computeIfAbsent(locale, k -> new ArrayList<>()).addAll(result);

    }

    /** Resolved fields from a single @Localized annotation found in source. */
    private static final class AstLocalized {
        final String key, def, ru;

        AstLocalized(String key, String def, String ru) {
            this.key = key;
            this.def = def;
            this.ru  = ru;
        }

        final String getText(String locale) {
            return LOCALE_RU.equals(locale) ? ru : def;
        }
    }

    /**
     * Scans the javac AST for {@code @Localized} annotations and collects their
     * string arguments (key, def, ru). Handles concatenated compile-time constants
     * ({@code 'a' + 'b'}) and simple constant references within the enclosing classes
     * and the superclasses of the top-level class.
     * <p>
     * No-op when {@link #mTrees} is {@code null}.
     */
    private void collectFromAst(RoundEnvironment roundEnv, ArrayList<AstLocalized> out) {
        if (mTrees == null) {
            processingEnv.getMessager().printMessage(
                    Diagnostic.Kind.NOTE, "[LocalizedProcessor] mTrees is null \u2014 AST scan skipped");
            return;
        }
        int rootCount = roundEnv.getRootElements().size();
        int foundCount = out.size();
        processingEnv.getMessager().printMessage(
                Diagnostic.Kind.NOTE, "[LocalizedProcessor] AST scan: rootCount=" + rootCount);
        for (Element root : roundEnv.getRootElements()) {
            TreePath rootPath = mTrees.getPath(root);
            if (rootPath == null)
                continue;
            new TreePathScanner<Void, Void>() {
                @Override
                public Void visitAnnotation(AnnotationTree node, Void p) {
                    if (isLocalized(node)) {
                        AstLocalized a = parseAnnotation(node);
                        if (a != null && a.key != null)
                            out.add(a);
                    }
                    return super.visitAnnotation(node, p);
                }

                private boolean isLocalized(AnnotationTree node) {
                    String name = node.getAnnotationType().toString();
                    // Matching is by source text, so any annotation whose simple name is Localized
                    // is taken, whatever its package.
                    return "Localized".equals(name) || name.endsWith(".Localized");
                }

                private AstLocalized parseAnnotation(AnnotationTree node) {
                    String key = null, def = null, ru = null;
                    for (ExpressionTree arg : node.getArguments()) {
                        // Only name = value arguments are read; a bare value argument is ignored.
                        if (!(arg instanceof AssignmentTree))
                            continue;
                        AssignmentTree at = (AssignmentTree) arg;
                        String argName = at.getVariable().toString();
                        String val = evalString(at.getExpression(), getCurrentPath());
                        // An argument that cannot be resolved keeps its null, so an unresolved key
                        // makes the whole annotation be skipped. An unresolved def or ru stays
                        // null and adds no entry for that locale.
                        if (val == null)
                            continue;
                        switch (argName) {
                            case "key": key = val; break;
                            case "def": def = val; break;
                            case "ru":  ru  = val; break;
                        }
                    }
                    if (key == null)
                        return null;
                    return new AstLocalized(key, def, ru);
                }
            }.scan(rootPath, null);
        }
    }

    /**
     * Evaluates an expression AST node to a string value.
     * Handles literals, {@code +} concatenation, and simple identifier references
     * to compile-time constants declared in the same or enclosing class.
     *
     * @return the evaluated string, or {@code null} if the expression cannot be resolved
     */
    private String evalString(Tree expr, TreePath path) {
        if (expr instanceof LiteralTree) {
            Object val = ((LiteralTree) expr).getValue();
            // Non-string literals such as numbers or chars are turned into text, matching how +
            // concatenation would print them. A null literal yields null.
            return val instanceof String ? (String) val : (val != null ? val.toString() : null);
        }
        if (expr instanceof BinaryTree) {
            BinaryTree bin = (BinaryTree) expr;
            if (bin.getKind() == Tree.Kind.PLUS) {
                String l = evalString(bin.getLeftOperand(), path);
                String r = evalString(bin.getRightOperand(), path);
                // If either side is unresolved, the whole concatenation is unresolved, so partial
                // text is never produced.
                return (l != null && r != null) ? l + r : null;
            }
            return null;
        }
        if (expr instanceof IdentifierTree) {
            return resolveConstant(((IdentifierTree) expr).getName().toString(), path);
        }
        if (expr instanceof MemberSelectTree) {
            // Cross-class references like OtherClass.MY_CONST — skip
            return null;
        }
        return null;
    }

    /**
     * Searches for a variable named {@code name} with an initialiser that evaluates
     * to a string. Walks up the class-scope chain first (for inner classes), then
     * looks up constant fields of the top-level class element and its superclasses.
     */
    private String resolveConstant(String name, TreePath path) {
        // Phase 1: walk up the tree to find an enclosing ClassTree that contains the field
        TreePath current = path;
        // The search starts at the innermost class and moves outward, so a field in an inner class
        // hides one with the same name in an outer class. Locals and parameters are not
        // considered.
        while (current != null) {
            Tree leaf = current.getLeaf();
            if (leaf instanceof ClassTree) {
                for (Tree member : ((ClassTree) leaf).getMembers()) {
                    if (!(member instanceof VariableTree))
                        continue;
                    VariableTree field = (VariableTree) member;
                    if (field.getName().contentEquals(name)) {
                        ExpressionTree init = field.getInitializer();
                        if (init != null) {
                            // The initializer is evaluated in the field's own scope, so constants
                            // defined in terms of other constants also resolve. A field that
                            // refers to itself, directly or in a cycle, would recurse without end.
                            String val = evalString(init, new TreePath(current, field));
                            if (val != null)
                                return val;
                        }
                    }
                }
            }
            current = current.getParentPath();
        }

        // Phase 2: fall back to the element of the top-level class
        TreePath top = findTopLevelClassPath(path);
        if (top == null)
            return null;
        try {
            Element clsElem = mTrees.getElement(top);
            if (!(clsElem instanceof TypeElement))
                return null;
            Object cv = findConstantInType((TypeElement) clsElem, name);
            return cv instanceof String ? (String) cv : (cv != null ? cv.toString() : null);
        } catch (Throwable t) {
            return null;
        }
    }

    private TreePath findTopLevelClassPath(TreePath path) {
        // The outermost ClassTree on the path is kept, which is the top-level class.
        TreePath lastClass = null;
        while (path != null) {
            if (path.getLeaf() instanceof ClassTree)
                lastClass = path;
            path = path.getParentPath();
        }
        return lastClass;
    }

    private Object findConstantInType(TypeElement type, String name) {
        TypeElement current = type;
        while (current != null) {
            for (Element e : current.getEnclosedElements()) {
                if (e.getKind() == ElementKind.FIELD
                        && e.getSimpleName().contentEquals(name)
                        && e instanceof VariableElement) {
                    // Only fields with a compile-time constant value count. A matching field
                    // without one is passed over, and the search continues in the superclass.
                    Object cv = ((VariableElement) e).getConstantValue();
                    if (cv != null)
                        return cv;
                }
            }
            TypeMirror sup = current.getSuperclass();
            // The loop ends at Object, whose superclass is NoType, or at an unresolved supertype.
            if (!(sup instanceof DeclaredType))
                break;
            Element supEl = ((DeclaredType) sup).asElement();
            if (!(supEl instanceof TypeElement))
                break;
            current = (TypeElement) supEl;
        }
        return null;
    }

    /**
     * Each locale rebuilds its list from scratch, so the element query and the AST scan run once
     * per locale.
     */
    private void processAnnotations(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        processAnnotations(annotations, roundEnv, LOCALE_DEF);
        processAnnotations(annotations, roundEnv, LOCALE_RU);
    }

    private void generateLocalizationFiles(String locale, ArrayList<AbstractEntry> entries) {

        String resource = getResourceFile(locale);
        try {
            URI localizationFileUri = getAppResourceFile(resource);
            File localizationFile = new File(localizationFileUri);

            // get rid of old generated files
            if (localizationFile.exists())
                localizationFile.delete();

            // create directories
            File parentFile = new File(localizationFile.getParent());
            //noinspection ResultOfMethodCallIgnored
            parentFile.mkdirs();

            try (OutputStream out = new FileOutputStream(localizationFile)) {
                LocalizationFiles.writeEntries(entries, out);
                out.close();
            }

        } catch (URISyntaxException | IOException e) {
            // Failures are reported as compiler errors and do not throw, so the other locales are
            // still written.
            fatalError("Unable to create " + resource + ", " + e);
        }
    }

    private void generateLocalizationFiles() {
        mResult.forEach(this::generateLocalizationFiles);
    }

    @Override
    public boolean process(final Set<? extends TypeElement> annotations, final RoundEnvironment roundEnv) {
        // Entries are gathered in every non-final round and written only once, in the final round,
        // so each locale's file reflects every round that stored entries for it. A later round
        // appends to that locale's list in mResult rather than replacing it.
        if (roundEnv.processingOver())
            generateLocalizationFiles();
        else
            processAnnotations(annotations, roundEnv);

        // Claiming the annotation stops other processors from being offered @Localized.
        return true;
    }

    private void fatalError(String msg) {
        ProcessingEnvironment pe = this.processingEnv;
        pe.getMessager().printMessage(Diagnostic.Kind.ERROR, "FATAL ERROR: " + msg);
    }

}

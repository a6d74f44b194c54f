package org.cydebex.core.localization;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lifecycle helper for the optional {@code override*.properties} override
 * directory.
 *
 * <p>The directory layout is:
 *
 * <pre>
 * &lt;dir&gt;/
 *   override.properties        – default-locale overrides (always created if absent)
 *   override_ru.properties     – Russian overrides (always created if absent)
 *   README.md                  – copied from the classpath template (created if absent)
 *   README.ru.md               – copied from the classpath template (created if absent)
 *   originals/                 – auto-generated reference bundles from the running JVM
 * </pre>
 *
 * <p>Files that already exist are never overwritten. The {@code originals/}
 * directory is refreshed on every {@link #exportOriginals(Path, ClassLoader, List, List)}
 * call – its contents are a snapshot of the bundles found on the classpath,
 * useful as a comparison reference.
 */
public final class LocalizationOverrideInitializer {

    private static final Logger logger = Logger.getLogger(LocalizationOverrideInitializer.class.getName());

    static final String OVERRIDE_FILE_NAME = "override.properties";
    static final String OVERRIDE_RU_FILE_NAME = "override_ru.properties";
    static final String README_FILE_NAME = "README.md";
    static final String README_RU_FILE_NAME = "README.ru.md";

    public static final String DIR_ORIGINALS = "originals";

    private static final String TEMPLATE_DIR =
            "/" + LocalizationOverrideInitializer.class.getPackageName().replace('.', '/')
                    + "/templates/";

    private LocalizationOverrideInitializer() {
    }

    /**
     * Ensures the directory exists and contains all artefacts managed by this
     * initializer. Files that already exist are left untouched — user edits
     * survive any number of restarts.
     *
     * @param dir directory or {@code null}; {@code null} is a no-op
     */
    public static void init(Path dir) {
        if (dir == null) {
            return;
        }
        try {
            Files.createDirectories(dir);
            createEmptyIfAbsent(dir.resolve(OVERRIDE_FILE_NAME));
            createEmptyIfAbsent(dir.resolve(OVERRIDE_RU_FILE_NAME));
            copyTemplateIfAbsent(dir.resolve(README_FILE_NAME), TEMPLATE_DIR + README_FILE_NAME);
            copyTemplateIfAbsent(dir.resolve(README_RU_FILE_NAME), TEMPLATE_DIR + README_RU_FILE_NAME);
        } catch (IOException e) {
            logger.log(
                    Level.WARNING,
                    "Failed to initialize localization override directory: " + dir,
                    e);
        }
    }

    private static void createEmptyIfAbsent(Path file) throws IOException {
        if (Files.exists(file)) {
            return;
        }
        Files.writeString(file, "", StandardCharsets.UTF_8);
    }

    private static void copyTemplateIfAbsent(Path target, String resourcePath) throws IOException {
        if (Files.exists(target)) {
            return;
        }
        try (InputStream in = LocalizationOverrideInitializer.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                logger.log(
                        Level.WARNING,
                        "Localization template resource not found in classpath: {0}",
                        resourcePath);
                return;
            }
            Files.copy(in, target);
        }
    }

    /**
     * Refreshes {@code originals/} with a snapshot of the classpath bundle
     * that each {@code baseNames × locales} pair resolves to through the
     * supplied {@link ClassLoader}. Each source bundle becomes
     * {@code <baseName><fullSuffix>.properties} on disk.
     *
     * <p>Files are fully overwritten; each carries a read-only header.
     *
     * @param dir       override directory
     * @param loader    class loader that should resolve the bundles
     * @param baseNames classpath bundle base names in the order they should be walked
     * @param locales   locales to dump for each base name. {@link Locale#ROOT}
     *                  produces a suffix-less file ({@code <baseName>.properties});
     *                  any other locale produces a file suffixed with its
     *                  language, country and variant parts.
     */
    public static void exportOriginals(
            Path dir,
            ClassLoader loader,
            List<String> baseNames,
            List<Locale> locales
    ) {
        if (dir == null || loader == null || baseNames == null || locales == null) {
            return;
        }
        Path originals = dir.resolve(DIR_ORIGINALS);
        try {
            Files.createDirectories(originals);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to create originals directory: " + originals, e);
            return;
        }
        for (String baseName : baseNames) {
            for (Locale locale : locales) {
                exportOriginalBundle(originals, loader, baseName, locale);
            }
        }
    }

    private static void exportOriginalBundle(
            Path originals,
            ClassLoader loader,
            String baseName,
            Locale locale
    ) {
        String fullSuffix = localeSuffix(locale);
        String resolvedResource = null;
        Properties merged = null;
        for (String suffix : localeSuffixes(locale)) {
            String resourceName = baseName + suffix + ".properties";
            try (
                    InputStream stream = loader.getResourceAsStream(resourceName);
                    Reader reader = stream == null ? null : new InputStreamReader(stream, StandardCharsets.UTF_8)
            ) {
                if (reader == null) {
                    continue;
                }
                merged = new Properties();
                merged.load(reader);
                resolvedResource = resourceName;
                break;
            } catch (IOException e) {
                logger.log(Level.WARNING, "Failed to read bundle " + resourceName, e);
            }
        }
        if (merged == null) {
            return;
        }
        String localBaseName = baseName;
        int slash = localBaseName.lastIndexOf('/');
        if (slash >= 0) {
            localBaseName = localBaseName.substring(slash + 1);
        }
        Path target = originals.resolve(localBaseName + fullSuffix + ".properties");
        try (BufferedWriter writer = Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
            writer.write("# Auto-generated read-only reference. Do NOT edit.");
            writer.newLine();
            writer.write("# Source: classpath:" + resolvedResource);
            writer.newLine();
            writer.write("# Place your overrides into override" + fullSuffix + ".properties next to this folder.");
            writer.newLine();
            writer.newLine();
            for (String key : new TreeSet<>(merged.stringPropertyNames())) {
                writer.write(key);
                writer.write('=');
                writer.write(merged.getProperty(key));
                writer.newLine();
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to write originals file " + target, e);
        }
    }

    /**
     * Resolution chain: most specific
     * (full {@code _<lang>_<country>_<variant>}) first, least specific
     * (suffix-less) last.
     */
    static List<String> localeSuffixes(Locale locale) {
        List<String> suffixes = new ArrayList<>(4);
        if (locale == null || Locale.ROOT.equals(locale)) {
            suffixes.add("");
            return suffixes;
        }
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        String variant = locale.getVariant();
        if (!lang.isEmpty() && !country.isEmpty() && !variant.isEmpty()) {
            suffixes.add("_" + lang + "_" + country + "_" + variant);
        }
        if (!lang.isEmpty() && !country.isEmpty()) {
            suffixes.add("_" + lang + "_" + country);
        }
        if (!lang.isEmpty()) {
            suffixes.add("_" + lang);
        }
        suffixes.add("");
        return suffixes;
    }

    private static String localeSuffix(Locale locale) {
        if (locale == null || Locale.ROOT.equals(locale)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (!locale.getLanguage().isEmpty()) {
            sb.append('_').append(locale.getLanguage());
        }
        if (!locale.getCountry().isEmpty()) {
            sb.append('_').append(locale.getCountry());
        }
        if (!locale.getVariant().isEmpty()) {
            sb.append('_').append(locale.getVariant());
        }
        return sb.toString();
    }
}

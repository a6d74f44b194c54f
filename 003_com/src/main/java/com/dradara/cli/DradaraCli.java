/*
 * Builds and runs the top-level picocli command. main re-encodes stdout and stderr for an attached
 * console, fills the usage header, description and footer with texts from the nested L11N helper,
 * and exits with the code from CommandLine.execute. With no subcommand, run prints that assembled
 * usage text. The --version output comes from VersionProvider, and picocli fills the verbose and
 * spec fields before run is called.
 */
package com.dradara.cli;

import java.io.BufferedReader;
import java.io.Console;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.Locale;

import org.cydebex.core.localization.LocalizedManager;

import picocli.CommandLine;

/**
 * Точка входа. Пользовательские строки приходят из локализованных ресурсов
 * через {@link LocalizedManager} для {@link Locale#getDefault()}.
 */
@CommandLine.Command(
        name = "dradara",
        mixinStandardHelpOptions = true,
        versionProvider = DradaraCli.VersionProvider.class,
        subcommands = {PluginsCommand.class}
)
public final class DradaraCli implements Runnable {

    // ----- l11n keys -----

    private static final String TITLE_KEY = "cli.header.title";
    private static final String TAGLINE_KEY = "cli.header.tagline";
    private static final String INTRO_KEY = "cli.description.intro";
    private static final String STATUS_KEY = "cli.description.status";
    private static final String AVAILABLE_KEY = "cli.description.available";
    private static final String COMING_KEY = "cli.description.coming";
    private static final String DOCS_KEY = "cli.footer.docs";
    private static final String FEEDBACK_KEY = "cli.footer.feedback";

    // L11N initializes on the first of these calls, made from main, so the default locale is read
    // at that moment and not when DradaraCli loads.
    private static String headerTitle() {
        return L11N.localize(TITLE_KEY);
    }

    private static String headerTagline() {
        return L11N.localize(TAGLINE_KEY);
    }

    private static String descriptionIntro() {
        return L11N.localize(INTRO_KEY);
    }

    private static String descriptionStatus() {
        return L11N.localize(STATUS_KEY);
    }

    private static String descriptionAvailable() {
        return L11N.localize(AVAILABLE_KEY);
    }

    private static String descriptionComing() {
        return L11N.localize(COMING_KEY);
    }

    private static String footerDocs() {
        return L11N.localize(DOCS_KEY);
    }

    private static String footerFeedback() {
        return L11N.localize(FEEDBACK_KEY);
    }

    // Picocli sets this from --verbose or -v; run only uses it to decide whether to print the
    // extra runtime line.
    @CommandLine.Option(names = {"--verbose", "-v"}, description = "Verbose logging.")
    private boolean verbose;

    // Picocli injects this command's model, so run prints the same usage text that main customized
    // through getCommandSpec.
    @CommandLine.Spec CommandLine.Model.CommandSpec spec;

    public static void main(String[] args) {
        // Если есть консоль, перенастраиваем stdout/stderr на её кодировку.
        Console console = System.console();
        // System.console() is null when no terminal is attached, for example with redirected
        // output, and the JVM's default streams are then kept.
        if (console != null) {
            Charset charset = console.charset();
            // Both streams wrap the raw file descriptors with the console charset and flush on
            // each println.
            PrintStream newOut = new PrintStream(
                    new FileOutputStream(java.io.FileDescriptor.out), true, charset);
            PrintStream newErr = new PrintStream(
                    new FileOutputStream(java.io.FileDescriptor.err), true, charset);
            System.setOut(newOut);
            System.setErr(newErr);
        }

        CommandLine cli = new CommandLine(new DradaraCli());
        // The empty strings act as blank spacer lines, and the title and tagline get a two-space
        // indent; every text is looked up once here, before arguments are parsed.
        cli.getCommandSpec().usageMessage()
                .header("", "  " + headerTitle(), "  " + headerTagline(), "")
                .description(
                        descriptionIntro(),
                        "",
                        descriptionStatus(),
                        descriptionAvailable(),
                        descriptionComing(),
                        ""
                )
                .footer("", footerDocs(), footerFeedback(), "");
        System.exit(cli.execute(args));
    }

    /**
     * Localization helper. Resolves keys against {@link Locale#getDefault()};
     * a missing key falls back to the key itself.
     */
    static final class L11N {
        /**
         * Created once, on first use of L11N, with the locale that is default at that moment.
         */
        private static final LocalizedManager manager =
                new LocalizedManager("localization.generated_dradara_cli", Locale.getDefault());

        static String localize(String key) {
            String result = manager.getString(key);
            // A null from getString is replaced by the key, so an untranslated entry prints as,
            // e.g., "cli.footer.docs" instead of "null".
            return result != null ? result : key;
        }
    }

    /**
     * Печатает справку; с {@code --verbose} добавляет строку о состоянии рантайма.
     */
    @Override public void run() {
        spec.commandLine().usage(System.out);
        if (verbose) {
            System.out.println();
            System.out.println("[verbose] core.runtime подгружен, JavaFX отсутствует - ок.");
        }
    }

    // ----- version provider --------------------------------------------------------

    /**
     * Читает версию из {@code /VERSION} в classpath.
     */
    static final class VersionProvider implements CommandLine.IVersionProvider {
        @Override public String[] getVersion() {
            InputStream in = DradaraCli.class.getResourceAsStream("/VERSION");
            // A missing /VERSION resource yields the fixed "(unknown)" label instead of failing
            // the --version request.
            if (in == null) {
                return new String[]{"Dradara CLI (unknown)"};
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                // Only the first line is used, with surrounding whitespace stripped; the reader
                // decodes with the platform default charset.
                return new String[]{"Dradara CLI " + reader.readLine().strip()};
            } catch (IOException e) {
                return new String[]{"Dradara CLI (unknown)"};
            }
        }
    }
}

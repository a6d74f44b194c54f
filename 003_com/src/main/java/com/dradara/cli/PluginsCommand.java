/*
 * Provides the "plugins" command and its "list" and "info" children. Each child builds a fresh
 * PluginRegistry and searches ./plugins, then ~/.dradara/plugins, then any --dir folders in the
 * order given. It then loads every plugin found and prints the result. Nothing is kept between
 * invocations, so every run reloads from disk.
 */
package com.dradara.cli;

import com.dradara.plugin.indicator.IndicatorWrap;
import com.dradara.plugin.indicator.PluginRegistry;
import com.dradara.plugin.indicator.PluginWrap;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import picocli.CommandLine;

/**
 * Подкоманда {@code dradara plugins}: показывает загруженные плагины.
 */
@CommandLine.Command(
        name = "plugins",
        description = "Управление плагинами Dradara.",
        subcommands = {
                PluginsCommand.ListCmd.class,
                PluginsCommand.InfoCmd.class,
        }
)
public final class PluginsCommand implements Runnable {

    // Reached when "dradara plugins" is given without list or info; it only prints a hint and
    // loads nothing.
    @Override
    public void run() {
        // Без сабкоманды - просто короткая подсказка по тому, что доступно.
        System.out.println("Usage: dradara plugins [list|info]");
        System.out.println("Use --help on each subcommand for details.");
    }

    // ----- dradara plugins list ---------------------------------------------------

    @CommandLine.Command(name = "list", description = "Печатает список найденных плагинов и их статус.")
    public static class ListCmd implements Runnable {

        /**
         * Picocli appends one path per --dir or -d occurrence; the list starts empty, so omitting
         * the option leaves no extra folders.
         */
        @CommandLine.Option(names = {"--dir", "-d"},
                description = "Дополнительная папка для поиска jar плагинов. Можно повторять.")
        List<Path> extraDirs = new ArrayList<>();

        @Override
        public void run() {
            // defaultPluginDirs returns a new mutable list on each call, so appending the extra
            // folders here is safe to repeat.
            List<Path> dirs = defaultPluginDirs();
            dirs.addAll(extraDirs);

            PluginRegistry registry = new PluginRegistry();
            // The count covers only ACTIVE plugins, while the table lists every entry in the
            // registry; three jars with one failure print "Loaded plugins: 2" and then three rows.
            int loaded = loadPlugins(registry, dirs);

            System.out.printf("Loaded plugins: %d%n", loaded);
            System.out.println("UID                                   PHASE       VERSION       INDICATORS  ERROR");
            System.out.println("-".repeat(90));

            for (PluginWrap wrap : registry) {
                // A jar that failed before its plugin was created is listed by file name.
                String uid = wrap.getPlagin() == null ? wrap.getJarPath().getFileName().toString() : wrap.getPlagin().getUID();
                String phase = wrap.getPhase().name();
                // The version column is blank when no plugin object was created.
                String version = wrap.getPlagin() == null ? "" : wrap.getPlagin().getVersion();
                int indCount = wrap.getIndicatorCount();
                // A null error prints as an empty column rather than "null".
                String err = wrap.getLastError() == null ? "" : wrap.getLastError();
                // The widths are minimums: a UID longer than 37 characters pushes the later
                // columns to the right instead of being cut.
                System.out.printf("%-37s %-11s %-13s %-11d %s%n",
                        uid, phase, version, indCount, err);
            }
        }
    }

    // ----- dradara plugins info <uid> --------------------------------------------

    @CommandLine.Command(name = "info", description = "Печатает детали по конкретному плагину.")
    public static class InfoCmd implements Runnable {

        @CommandLine.Parameters(index = "0", description = "UID плагина (из 'plugins list').")
        String uid;

        @CommandLine.Option(names = {"--dir", "-d"},
                description = "Дополнительная папка для поиска jar плагинов. Можно повторять.")
        List<Path> extraDirs = new ArrayList<>();

        @Override
        public void run() {
            List<Path> dirs = defaultPluginDirs();
            dirs.addAll(extraDirs);

            PluginRegistry registry = new PluginRegistry();
            loadPlugins(registry, dirs);

            // Lookup runs after a full load, so a UID shown by list resolves here; an unknown UID
            // writes to stderr and ends the process with status 1.
            PluginWrap wrap = registry.findByUid(uid);
            if (wrap == null) {
                System.err.println("Plugin not found: " + uid);
                System.exit(1);
                return;
            }

            System.out.println("UID:        " + wrap.getPlagin().getUID());
            System.out.println("Version:    " + wrap.getPlagin().getVersion());
            System.out.println("Phase:      " + wrap.getPhase());
            System.out.println("Tags:       " + wrap.getPlagin().getTags());
            System.out.println("DB version: " + wrap.getPlagin().getDbVersion());
            // A null jar path is printed as "(built-in)".
            System.out.println("Jar:        " + (wrap.getJarPath() != null ? wrap.getJarPath() : "(built-in)"));
            System.out.println("Indicators: " + wrap.getIndicatorCount());
            // Iterating the wrap yields its indicators, printed one UID per line under the count.
            for (IndicatorWrap ind : wrap) {
                System.out.println("  - " + ind.getUID());
            }
            String err = wrap.getLastError();
            if (err != null) {
                System.out.println("Last error: " + err);
            }
        }
    }

    // ----- shared helpers ---------------------------------------------------------

    private static int loadPlugins(PluginRegistry registry, List<Path> dirs) {
        // The folders must be registered before loadAll, which then loads from all of them.
        registry.addPluginDirs(dirs);
        registry.loadAll();
        int count = 0;
        for (PluginWrap wrap : registry) {
            // Every phase other than ACTIVE is left out of the returned number.
            if (wrap.getPhase() == PluginWrap.Phase.ACTIVE) {
                count++;
            }
        }
        return count;
    }

    private static List<Path> defaultPluginDirs() {
        // Два каталога: ./plugins и ~/.dradara/plugins.
        List<Path> dirs = new ArrayList<>();
        // This relative path resolves against the working directory, so the folder depends on
        // where dradara is started.
        dirs.add(Paths.get("plugins"));
        String userHome = System.getProperty("user.home");
        // When user.home is absent, only the working-directory folder is searched.
        if (userHome != null) {
            dirs.add(Paths.get(userHome, ".dradara", "plugins"));
        }
        return dirs;
    }
}

/*
 * Runs the CLI as a separate process and checks its output and exit codes for help, version, and
 * plugin list and info. It uses the example plugin jar built into a temporary folder.
 */
package com.dradara.cli;

import static org.junit.jupiter.api.Assertions.*;

import com.dradara.plugin.indicator.PluginRegistryTest;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the tool's main in a fresh JVM, with no plugins in ./plugins or ~/.dradara/plugins. */
class DradaraCliTest {

    @TempDir
    Path dir;

    private String[] run(int expectedExit, String... args) throws Exception {
        // Starts the same java executable with this test's class path. Pointing `user.home` at the
        // temp dir leaves the home plugin folder empty, and the English locale keeps the output
        // text matching the assertions.
        List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow(),
                "-Duser.home=" + dir, "-Duser.language=en", "-Duser.country=US",
                "-cp", System.getProperty("java.class.path"), DradaraCli.class.getName()));
        cmd.addAll(List.of(args));
        // The working directory is the temp dir too, so `./plugins` is empty as well.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).start();
        String out = new String(p.getInputStream().readAllBytes());
        String err = new String(p.getErrorStream().readAllBytes());
        // A wrong exit code fails with stderr as the message.
        assertEquals(expectedExit, p.waitFor(), err);
        return new String[]{out, err};
    }

    @Test
    void helpVersionAndPlugins() throws Exception {
        // `-v` prints the usage text, not the version; only `--version` prints the version.
        String help = run(0, "-v")[0];
        assertTrue(help.contains("Telemetry indicators over video") && help.contains("Usage: dradara"), help);
        assertTrue(help.contains("Feedback:") && help.contains("[verbose]"), help);
        assertEquals("Dradara CLI 1.0.0", run(0, "--version")[0].strip());
        assertTrue(run(0, "plugins")[0].startsWith("Usage: dradara plugins [list|info]"));
    }

    @Test
    void listAndInfoShowTheExamplePlugin() throws Exception {
        Path jars = dir.resolve("jars");
        PluginRegistryTest.buildExampleJar(jars.resolve("hello.jar"));
        String list = run(0, "plugins", "list", "--dir", jars.toString())[0];
        // The two plugins are the built-in one plus `hello.jar`.
        assertTrue(list.contains("Loaded plugins: 2"), list);
        // `(?s)` lets `.*` cross lines; the row must show the UID, ACTIVE, 1.0.0 and then 1,
        // separated by runs of spaces.
        assertTrue(list.matches("(?s).*com\\.example\\.hello +ACTIVE +1\\.0\\.0 +1 .*"), list);

        String info = run(0, "plugins", "info", "com.example.hello", "--dir", jars.toString())[0];
        assertTrue(info.contains("Phase:      ACTIVE") && info.contains("  - com.example.hello.hello"), info);

        // An unknown UID exits with 1 and reports on stderr, not stdout.
        String[] missing = run(1, "plugins", "info", "nope", "--dir", jars.toString());
        assertEquals("Plugin not found: nope", missing[1].strip());
    }
}

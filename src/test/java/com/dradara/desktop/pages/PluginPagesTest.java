/*
 * Tests the plugin pages against a registry loaded from two built jars, one of which holds a class
 * the registry refuses to load. The list page must show the refused jar, and its search field must
 * narrow the rows down to it. togglePlugin must switch a plugin between disabled and active and
 * post a toast, and the detail page must report its uid. A rescan after deleting the refused jar
 * must drop its entry. The shared fx helper is also used by the other page tests to run UI code on
 * the FX thread and wait for it.
 */
package com.dradara.desktop.pages;

import static org.junit.jupiter.api.Assertions.*;

import com.dradara.desktop.DesktopFx;
import com.dradara.desktop.notification.Toast;
import com.dradara.desktop.notification.ToastManager;
import com.dradara.desktop.plugin.PluginCommands;
import com.dradara.desktop.renderlog.PluginDetailPage;
import com.dradara.desktop.renderlog.PluginsListPage;
import com.dradara.desktop.tasks.plugin.PluginRescanTask;
import com.dradara.plugin.indicator.PluginRegistry;
import com.dradara.plugin.indicator.PluginRegistryTest;
import com.dradara.plugin.indicator.PluginWrap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tools › Plugins: the list with a plugin that failed to load, disable from the list, detail page, rescan. */
class PluginPagesTest {

    /** Runs the body on the FX thread, starting the toolkit (with settings kept apart) when none runs yet. */
    static void fx(Runnable body) throws Exception {
        // The toolkit is started if needed, the body is queued with Platform.runLater, and the
        // caller blocks until it completes.
        DesktopFx.toolkit();
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                body.run();
                done.complete(null);
            } catch (Throwable t) {
                // Throwable is caught so that assertion errors raised on the FX thread reach the
                // test thread through the future instead of being lost.
                done.completeExceptionally(t);
            }
        });
        // get rethrows a failure in the body wrapped in an ExecutionException, and throws a
        // TimeoutException if the body has not finished within 30 seconds.
        done.get(30, TimeUnit.SECONDS);
    }

    @Test
    void listKeepsTheFailedJarAndTogglesThePlugin(@TempDir Path dir) throws Exception {
        PluginRegistryTest.buildExampleJar(dir.resolve("plugins/a-hello.jar"));
        Files.createDirectories(dir.resolve("bad"));
        // The extra source dir adds a class that creates a java.io.File. The b-refused jar built
        // with it is the one the test expects the registry to refuse while still listing it.
        Files.writeString(dir.resolve("bad/Leak.java"), "package bad; class Leak { Object f = new java.io.File(\"x\"); }");
        PluginRegistryTest.buildExampleJar(dir.resolve("plugins/b-refused.jar"), dir.resolve("bad"));
        PluginRegistry registry = new PluginRegistry();
        registry.addPluginDirs(List.of(dir.resolve("plugins")));
        registry.loadAll();
        PluginWrap hello = registry.findByUid("com.example.hello");

        fx(() -> {
            PluginsListPage page = new PluginsListPage(registry);
            @SuppressWarnings("unchecked")
            TableView<PluginWrap> table = (TableView<PluginWrap>) page.getPane().getCenter();
            // Three rows are expected, one of them for the refused jar.
            assertEquals(3, table.getItems().size());
            TextField search = (TextField) ((javafx.scene.layout.HBox) ((VBox) page.getPane().getTop()).getChildren().get(0))
                    .getChildren().get(2);
            // Setting the search text filters the table down to the single jar whose row matches
            // "refused".
            search.setText("refused");
            assertEquals(List.of("b-refused.jar"), table.getItems().stream().map(w -> w.getJarPath().getFileName().toString()).toList());

            // The toasts are attached to a fresh root, so the toast box is its only child, at
            // index 0.
            StackPane root = new StackPane();
            ToastManager.getInstance().attach(root);
            PluginCommands.togglePlugin(hello);
            assertEquals(PluginWrap.Phase.DISABLED, hello.getPhase());
            VBox toasts = (VBox) root.getChildren().get(0);
            assertInstanceOf(Toast.class, toasts.getChildren().get(0));
            PluginCommands.togglePlugin(hello);
            assertEquals(PluginWrap.Phase.ACTIVE, hello.getPhase());
            assertEquals("com.example.hello", new PluginDetailPage(registry, "com.example.hello").getUid());
        });

        // Rescan drops the wrap of a removed jar.
        Files.delete(dir.resolve("plugins/b-refused.jar"));
        // The rescan runs directly on the test thread through run(). Once the deleted jar's wrap
        // is dropped, two plugins remain.
        new PluginRescanTask(this, registry).run();
        assertEquals(2, registry.getPluginCount());
    }
}

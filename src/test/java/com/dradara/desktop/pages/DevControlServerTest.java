/*
 * Loads an example plugin jar into a main window and turns on the developer HTTP API from the
 * Plugins settings pane, using a port found free just before. It then sends reload requests over
 * HTTP. A known plugin uid must get 200 and an OK line, and an unknown uid must get 404 with an
 * error line. The server is stopped and the setting is reset in a finally block, so the shared
 * setting is not left on.
 */
package com.dradara.desktop.pages;

import static org.junit.jupiter.api.Assertions.*;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.settings3.PluginsSettings;
import com.dradara.desktop.settings4.AppSettings;
import com.dradara.plugin.indicator.PluginRegistryTest;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings › Plugins turns the developer API on; it reloads a known plugin over HTTP and refuses an unknown uid. */
class DevControlServerTest {

    @Test
    void reloadsAKnownPluginAndRefusesAnUnknownUid(@TempDir Path dir) throws Exception {
        // The example jar provides the plugin with uid com.example.hello that is reloaded below.
        PluginRegistryTest.buildExampleJar(dir.resolve("plugins/hello.jar"));
        int port;
        // A socket bound to port 0 returns a free port number, and closing it releases the port so
        // the developer server can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The one-element array and the copy p exist because the lambda can only read effectively
        // final locals, while the window it creates is still needed afterwards.
        MainWindow[] window = new MainWindow[1];
        int p = port;
        PluginPagesTest.fx(() -> {
            window[0] = new MainWindow(null, null);
            window[0].getPlagins().setPluginsPaths(List.of(dir.resolve("plugins")));
            window[0].getPlagins().loadAll();
            // The developer API box is the last child of the Plugins settings pane. Its child 1 is
            // the enable checkbox, and child 2 is a row whose second node is the port spinner.
            VBox devApi = (VBox) new PluginsSettings().getChildren().getLast();
            @SuppressWarnings("unchecked")
            Spinner<Integer> spinner = (Spinner<Integer>) ((javafx.scene.layout.HBox) devApi.getChildren().get(2)).getChildren().get(1);
            CheckBox enable = (CheckBox) devApi.getChildren().get(1);
            // The API is switched off, the port is set, and then it is switched on again, so
            // turning it on is a real change that happens with the new port already in place.
            enable.setSelected(false);
            spinner.getValueFactory().setValue(p);
            enable.setSelected(true);
        });
        try {
            assertEquals(port, window[0].getDevControlServer().getBoundPort());
            HttpClient http = HttpClient.newHttpClient();
            HttpResponse<String> ok = get(http, port, "com.example.hello");
            assertEquals(200, ok.statusCode());
            assertEquals("OK reload com.example.hello", ok.body().trim());
            HttpResponse<String> unknown = get(http, port, "com.example.none");
            assertEquals(404, unknown.statusCode());
            assertTrue(unknown.body().startsWith("ERROR plugin not found"));
        } finally {
            // These run even if an assertion fails, so the server does not keep the port and the
            // API stays off for later tests.
            window[0].getDevControlServer().stop();
            AppSettings.devApiEnabledProperty().set(false);
        }
    }

    /**
     * This sends a GET to /api/plugins/v1/plugin/reload/ followed by the uid. send blocks until
     * the reply arrives and returns the body as a string.
     */
    private static HttpResponse<String> get(HttpClient http, int port, String uid) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/plugins/v1/plugin/reload/" + uid)).build(),
                HttpResponse.BodyHandlers.ofString());
    }
}

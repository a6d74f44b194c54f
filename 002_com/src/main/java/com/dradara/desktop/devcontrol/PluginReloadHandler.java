/*
 * Serves GET requests under RELOAD_PATH by reloading one plugin, named by the rest of the path,
 * and replies with a one-line plain-text status. After checking the method, path and uid and
 * looking the plugin up, it queues a PluginReloadTask on the main processor. The HTTP thread then
 * blocks on a future that the task completes when its execute ends, for at most 60 seconds. The
 * reply reports the plugin's phase after the task, and handle closes the exchange on every path.
 */
package com.dradara.desktop.devcontrol;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.dradara.plugin.indicator.PluginWrap;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.task.queue.Task.Status;
import com.dradara.desktop.tasks.plugin.PluginReloadTask;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PluginReloadHandler implements HttpHandler {

    private static final Logger log = LoggerFactory.getLogger(PluginReloadHandler.class);
    /**
     * Since the server has a single request thread, any other request waits while one reload is
     * waited on, up to this many seconds.
     */
    private static final int RELOAD_TIMEOUT_SECONDS = 60;

    private final MainWindow app;

    PluginReloadHandler(MainWindow app) {
        this.app = app;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            handleRequest(exchange);
        } catch (Throwable t) {
            // Throwable is caught so that even errors get a 500 reply; if a response was already
            // started, that second send may fail, and its IOException is dropped so close still
            // runs.
            log.error("PluginReloadHandler unexpected error: {}", t.getMessage(), t);
            try {
                sendText(exchange, 500, "ERROR " + t.getClass().getSimpleName() + ": " + t.getMessage());
            } catch (IOException ignored) { }
        } finally {
            // Ends the exchange on every path, including each early return inside handleRequest.
            exchange.close();
        }
    }

    private void handleRequest(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendText(exchange, 405, "ERROR method not allowed");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String prefix = DevControlServer.RELOAD_PATH;
        if (!path.startsWith(prefix)) {
            sendText(exchange, 404, "ERROR unexpected path: " + path);
            return;
        }
        // Example: path /api/plugins/v1/plugin/reload/abc gives uid abc; a path ending in
        // reload/abc/x gives abc/x, which the slash check below rejects with 400.
        String uid = path.substring(prefix.length()).trim();
        if (uid.isEmpty() || uid.contains("/")) {
            sendText(exchange, 400, "ERROR uid required: GET " + prefix + "{uid}");
            return;
        }
        PluginWrap wrap = app.getPlagins().findByUid(uid);
        if (wrap == null) {
            sendText(exchange, 404, "ERROR plugin not found: " + uid);
            return;
        }
        // A plugin without a jar path is reported as built-in and refused with 400 before any task
        // is queued.
        if (wrap.getJarPath() == null) {
            sendText(exchange, 400, "ERROR plugin has no jar (built-in only): " + uid);
            return;
        }

        // Reload запускается как обычная задача в очереди главного процессора;
        // ответ ждёт завершения этой задачи.
        CompletableFuture<Void> done = new CompletableFuture<>();
        // Completing the future in finally wakes the waiting request thread even when
        // super.execute throws.
        PluginReloadTask task = new PluginReloadTask(this, wrap) {
            @Override
            protected Status execute() {
                try {
                    return super.execute();
                } finally {
                    done.complete(null);
                }
            }
        };
        // The task is only queued here; the wait below is what ties the HTTP reply to its
        // completion.
        app.getProcessorMain().addTask(task);

        try {
            // On timeout only the reply gives up; the task stays queued or running, so the plugin
            // may still be reloaded after a 504.
            done.get(RELOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException te) {
            sendText(exchange, 504, "ERROR reload timeout (" + RELOAD_TIMEOUT_SECONDS + "s): " + uid);
            return;
        } catch (InterruptedException ie) {
            // Restores the interrupt flag that the exception cleared, so the request thread still
            // sees it.
            Thread.currentThread().interrupt();
            sendText(exchange, 503, "ERROR interrupted: " + uid);
            return;
        } catch (Exception e) {
            sendText(exchange, 500, "ERROR reload error: " + e.getMessage());
            return;
        }

        // The outcome is judged by the plugin's phase after the task, not by its returned Status;
        // both cases answer 200, so clients must read the body prefix.
        if (wrap.getPhase() == PluginWrap.Phase.ACTIVE) {
            sendText(exchange, 200, "OK reload " + uid);
        } else {
            sendText(exchange, 200, "OK reload-failed " + uid + (wrap.getLastError() == null ? "" : ": " + wrap.getLastError()));
        }
    }

    private static void sendText(HttpExchange exchange, int status, String body) throws IOException {
        log.info("DevControlServer: {} {} -> {} {}",
            exchange.getRequestMethod(), exchange.getRequestURI().getPath(), status, body);
        // The newline keeps the body non-empty, so the exact byte length is sent as a fixed
        // Content-Length: "OK reload abc" becomes 14 bytes.
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}

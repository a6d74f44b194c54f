/*
 * Runs a loopback-only HTTP server that exposes the plugin reload endpoint and lets the app start,
 * stop or restart it. Every method that touches server or port is synchronized on the instance, so
 * the two fields change together. start first stops any running server, binds to the loopback
 * address, routes RELOAD_PATH to a PluginReloadHandler and serves requests on one daemon thread.
 * port reads -1 whenever no server is running, including after a failed bind.
 */
package com.dradara.desktop.devcontrol;

import com.sun.net.httpserver.HttpServer;
import com.dradara.desktop.core.MainWindow;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DevControlServer {

    private static final Logger log = LoggerFactory.getLogger(DevControlServer.class);

    public static final String RELOAD_PATH = "/api/plugins/v1/plugin/reload/";

    private final MainWindow app;
    private HttpServer server;
    /**
     * Holds the port passed to start, not one read back from the socket.
     */
    private int port = -1;

    public DevControlServer(MainWindow app) {
        this.app = app;
    }

    private synchronized boolean isRunning() {
        return server != null;
    }

    /** Текущий порт listen, либо -1 если сервер не запущен. */
    public synchronized int getBoundPort() {
        return port;
    }

    public final synchronized void start(int port) {
        // Stopping first means start can be called on a running server without leaving the old one
        // bound.
        stop();
        try {
            HttpServer s = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            s.createContext(RELOAD_PATH, new PluginReloadHandler(app));
            // One daemon thread handles requests one after another and does not keep the JVM alive
            // at exit.
            s.setExecutor(Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "DevControlServer");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            this.server = s;
            this.port = port;
            log.info("DevControlServer started on http://127.0.0.1:{}{}", port, RELOAD_PATH);
        } catch (IOException e) {
            log.error("DevControlServer: failed to bind on port {}: {}", port, e.getMessage());
            this.server = null;
            this.port = -1;
        }
    }

    public final synchronized void stop() {
        if (server == null) return;
        try {
            // Delay 0 closes at once instead of waiting for exchanges still in progress.
            server.stop(0);
            log.info("DevControlServer stopped (was on port {})", port);
        } catch (Throwable t) {
            log.warn("DevControlServer: stop error: {}", t.getMessage());
        }
        // Fields are cleared even when stop threw, so the next start always attempts a fresh bind.
        server = null;
        port = -1;
    }

    public final synchronized void restart(int port) {
        stop();
        // start calls stop again itself, which now finds server null and returns immediately.
        start(port);
    }
}

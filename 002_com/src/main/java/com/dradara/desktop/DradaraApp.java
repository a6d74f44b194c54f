package com.dradara.desktop;

import com.dradara.desktop.core.MainWindow;

import javafx.application.Application;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start of the desktop program; holds the shutdown flag that tasks and workers poll.
 */
public class DradaraApp {

    public static final Logger logger = LoggerFactory.getLogger(DradaraApp.class);

    /**
     * Volatile because stop() writes it on the JavaFX thread while tasks and workers read it on
     * their own threads.
     */
    private static volatile boolean shuttingDown = false;

    public static boolean isShuttingDown() {
        return shuttingDown;
    }

    /**
     * Cancellation check handed to the importers: they abort once the program shuts down.
     */
    public static boolean isAbortRequested() {
        return shuttingDown;
    }

    /**
     * The JavaFX application. It is kept apart from the main class, because the java launcher
     * refuses a main class extending Application when JavaFX is on the class path.
     */
    public static final class Fx extends Application {
        @Override
        public void start(Stage stage) {
            new MainWindow(stage, getHostServices()).start();
        }

        @Override
        public void stop() {
            // From here on isShuttingDown and isAbortRequested return true, so polling workers and
            // importers can wind down.
            shuttingDown = true;
            logger.info("Dradara stopped");
        }
    }

    public static void main(String[] args) {
        // Blocks until the JavaFX toolkit exits.
        Application.launch(Fx.class, args);
    }
}

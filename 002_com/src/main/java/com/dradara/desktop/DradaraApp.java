package com.dradara.desktop;

import com.dradara.desktop.core.MainWindow;

import javafx.application.Application;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX start of the desktop program; holds the shutdown flag that tasks and workers poll.
 */
public class DradaraApp extends Application {

    public static final Logger logger = LoggerFactory.getLogger(DradaraApp.class);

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

    @Override
    public void start(Stage stage) {
        new MainWindow(stage, getHostServices()).start();
    }

    @Override
    public void stop() {
        shuttingDown = true;
        logger.info("Dradara stopped");
    }

    public static void main(String[] args) {
        launch(DradaraApp.class, args);
    }
}

package com.dradara.desktop.files2;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Runs work on the JavaFX application thread.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * Calls the task on the FX thread, directly when already on it, and waits for its result.
     * A failure of the task is rethrown unchecked.
     */
    public static <T> T runAndWait(Callable<T> task) {
        // On the FX thread the task runs inline; queuing it and waiting there would block that
        // thread for good.
        if (Platform.isFxApplicationThread()) {
            try {
                return task.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // Checked exceptions are wrapped; runtime ones pass through unchanged.
                throw new IllegalStateException(e);
            }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // Blocks until the FX thread has run the task; a failure arrives wrapped in a
        // CompletionException.
        return result.join();
    }

    /**
     * Gives a secondary stage the icons of the window that owns it.
     */
    public static void initStage(Stage stage) {
        // Only an owner that is a stage counts; otherwise the stage keeps its own icons.
        if (stage.getOwner() instanceof Stage owner) {
            stage.getIcons().setAll(owner.getIcons());
        }
    }
}

package com.dradara.desktop.notification;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Lightweight toast / notification center.
 *
 * Toasts stack at the bottom-right of the host pane, auto-dismiss after 5s
 * (with a 400ms fade), and can carry an optional action button.
 *
 * Usage:
 *   ToastManager.getInstance().attach(rootPane);
 *   ToastManager.getInstance().warn(title, message);
 */
public class ToastManager {

    private static final ToastManager INSTANCE = new ToastManager();

    private VBox container;

    private ToastManager() {}

    public static ToastManager getInstance() {
        return INSTANCE;
    }

    /**
     * Attach the toast host to a pane. The host must be a StackPane so the
     * toasts can layer above other content.
     */
    public final void attach(StackPane host) {
        // Each call builds a new container; toasts in a previously attached container are no
        // longer reached by show.
        container = new VBox(8);
        container.setAlignment(Pos.BOTTOM_RIGHT);
        container.setPadding(new Insets(0, 16, 16, 0));
        container.setMouseTransparent(false);
        // With pickOnBounds off, clicks on empty container space pass through to content below
        // while the toasts still get clicks.
        container.setPickOnBounds(false);
        // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the container does not stretch to fill the
        // StackPane.
        container.setMaxWidth(Double.NEGATIVE_INFINITY);
        container.setMaxHeight(Double.NEGATIVE_INFINITY);
        StackPane.setAlignment(container, Pos.BOTTOM_RIGHT);
        host.getChildren().add(container);
    }

    public final void info(String title, String message) {
        show(Toast.Severity.INFO, title, message, null, null);
    }

    private void success(String title, String message) {
        show(Toast.Severity.SUCCESS, title, message, null, null);
    }

    public final void warn(String title, String message) {
        show(Toast.Severity.WARN, title, message, null, null);
    }

    public final void error(String title, String message) {
        show(Toast.Severity.ERROR, title, message, null, null);
    }

    public final void show(Toast.Severity severity, String title, String message,
                     Runnable onAction, String actionLabel) {
        // Toasts shown before attach are dropped without error.
        Runnable add = () -> {
            if (container == null) return;
            Toast toast = new Toast(severity, title, message, onAction, actionLabel);
            container.getChildren().add(toast);
            // Cap the stack — drop the oldest if too many are visible.
            while (container.getChildren().size() > 6) {
                container.getChildren().remove(0);
            }
        };
        // Scene graph changes must run on the FX thread, so calls from other threads are queued
        // with runLater.
        if (Platform.isFxApplicationThread()) {
            add.run();
        } else {
            Platform.runLater(add);
        }
    }
}

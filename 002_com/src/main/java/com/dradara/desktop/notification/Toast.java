/*
 * Builds one notification pill and arranges its own removal. The constructor lays out a coloured
 * accent strip, a title, a wrapped message, an optional action button and a close button. It then
 * starts a fade that waits 5 seconds and runs for 400 ms. Pressing close, or pressing the action
 * button after its callback runs, stops that fade and starts a quicker 200 ms fade from the
 * current opacity. Either fade ends by removing the toast from its parent pane.
 */
package com.dradara.desktop.notification;

import javafx.animation.FadeTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Single toast pill rendered inside the {@link ToastManager} host pane.
 * Severity drives the left accent border colour; auto-hide is animated.
 */
public final class Toast extends BorderPane {

    public enum Severity {
        /**
         * Each constant carries a CSS hex colour string, inserted as is into the border, the
         * accent strip and the action button's text.
         */
        INFO("#4A90E2"), SUCCESS("#5BBE6E"), WARN("#E0B048"), ERROR("#D85656");

        public final String color;

        Severity(String color) {
            this.color = color;
        }
    }

    private final FadeTransition autoHide;

    public Toast(Severity severity, String title, String message, Runnable onAction, String actionLabel) {
        super();
        setStyle("-fx-background-color: #2A2D33; "
                + "-fx-background-radius: 4; "
                + "-fx-border-color: " + severity.color + "; "
                + "-fx-border-radius: 4; "
                + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.45), 8, 0, 0, 2);");
        // Equal minimum and maximum widths fix every toast at 360 pixels, so stacked toasts line
        // up; a long message wraps instead of widening the toast.
        setMaxWidth(360);
        setMinWidth(360);
        setPadding(new Insets(10, 12, 10, 12));

        Region accent = new Region();
        accent.setStyle("-fx-background-color: " + severity.color + ";");
        accent.setMinWidth(4);
        accent.setMaxWidth(4);
        // An unbounded maximum height lets the strip stretch to the full height of the row.
        accent.setMaxHeight(Double.MAX_VALUE);

        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-text-fill: #E6E7EA; -fx-font-weight: bold; -fx-font-size: 12px;");
        // A null message is shown as an empty label.
        Label messageLabel = new Label(message == null ? "" : message);
        messageLabel.setWrapText(true);
        messageLabel.setStyle("-fx-text-fill: #A7ABB3; -fx-font-size: 11px;");
        VBox textBox = new VBox(4, titleLabel, messageLabel);

        // The button needs both the callback and its label; if either is null, no button is added.
        if (onAction != null && actionLabel != null) {
            Button actionButton = new Button(actionLabel);
            actionButton.setStyle(
                    "-fx-text-fill: " + severity.color + "; "
                  + "-fx-background-color: transparent; "
                  + "-fx-padding: 0; "
                  + "-fx-cursor: hand; "
                  + "-fx-font-size: 11px;");
            actionButton.setOnAction(e -> {
                onAction.run();
                dismiss();
            });
            textBox.getChildren().add(actionButton);
        }

        Button closeButton = new Button("×");
        closeButton.setStyle(
                "-fx-text-fill: #7A7F88; "
                + "-fx-background-color: transparent; "
                + "-fx-padding: 0 4; "
                + "-fx-cursor: hand; "
                + "-fx-font-size: 14px;");
        closeButton.setOnAction(e -> dismiss());

        HBox row = new HBox(8, accent, textBox);
        // Lets the text column take the spare width beside the 4-pixel strip.
        HBox.setHgrow(textBox, Priority.ALWAYS);

        setLeft(row);
        setRight(closeButton);
        BorderPane.setAlignment(closeButton, Pos.TOP_RIGHT);

        autoHide = new FadeTransition(Duration.millis(400), this);
        autoHide.setFromValue(1.0);
        autoHide.setToValue(0.0);
        autoHide.setOnFinished(e -> removeFromParent());
        autoHide.setDelay(Duration.seconds(5));
        autoHide.play();
    }

    private void dismiss() {
        autoHide.stop();
        FadeTransition fadeOut = new FadeTransition(Duration.millis(200), this);
        // Starting from the current opacity avoids a jump when autoHide has already partly faded
        // the toast.
        fadeOut.setFromValue(getOpacity());
        fadeOut.setToValue(0.0);
        fadeOut.setOnFinished(e -> removeFromParent());
        fadeOut.play();
    }

    /**
     * Removes the toast only when its parent is a Pane; once removed, the parent is null, so a
     * repeated call does nothing.
     */
    private void removeFromParent() {
        Parent parent = getParent();
        if (parent instanceof Pane pane) {
            pane.getChildren().remove(this);
        }
    }
}

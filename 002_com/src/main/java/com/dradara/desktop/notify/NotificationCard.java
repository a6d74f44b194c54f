/*
 * Builds a fixed-width dark card with an accent strip, a wrapped title over a message, and a close
 * button that runs the supplied dismiss callback. Pressing and dragging with the primary button
 * moves the card by setting its own layout position. It records that it has been dragged, so an
 * owner can stop repositioning it.
 */
package com.dradara.desktop.notify;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * A small, draggable, compact dark-skinned card showing a title and a message.
 */
public final class NotificationCard extends HBox {

    /**
     * Gap between the pointer's scene position and the card's layout origin, stored on press so
     * the card keeps its grab point while it moves.
     */
    private double dragOffsetX;
    private double dragOffsetY;
    /**
     * Set on the first drag and never cleared here, so it stays true for the card's lifetime.
     */
    private boolean dragged;

    private static final double CARD_WIDTH = 360;
    private static final double CARD_PADDING = 12;
    private static final double ACCENT_WIDTH = 4;
    private static final double CARD_SPACING = 8;
    private static final double BUTTON_WIDTH = 22;
    private static final double TEXT_WIDTH = 298;

    public boolean isDragged() {
        return dragged;
    }

    public NotificationCard(String title, String message, Runnable onDismiss) {
        super(CARD_SPACING);

        final String darkCardBackground = "#2A2D33";
        final String primaryText = "#E6E7EA";
        final String secondaryText = "#A7ABB3";
        final String accentBlue = "#4A90E2";
        final String closeButtonColor = "#7A7F88";

        setStyle("-fx-background-color: " + darkCardBackground + "; -fx-background-radius: 4; -fx-border-color: " + accentBlue + "; -fx-border-radius: 4; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.55), 10, 0, 0, 3);");
        setMinWidth(CARD_WIDTH);
        setMaxWidth(CARD_WIDTH);
        setPrefWidth(CARD_WIDTH);
        setPadding(new Insets(10, CARD_PADDING, 10, CARD_PADDING));
        setAlignment(Pos.TOP_LEFT);

        Region accent = new Region();
        accent.setStyle("-fx-background-color: " + accentBlue + ";");
        accent.setMinWidth(ACCENT_WIDTH);
        accent.setMaxWidth(ACCENT_WIDTH);
        accent.setMaxHeight(Double.MAX_VALUE);

        Label titleLbl = new Label(title == null ? "" : title);
        titleLbl.setWrapText(true);
        // Tying the minimum height to the preferred height lets wrapped text make the label taller
        // instead of being cut off.
        titleLbl.setMinHeight(Region.USE_PREF_SIZE);
        titleLbl.setMaxWidth(TEXT_WIDTH);
        titleLbl.setPrefWidth(TEXT_WIDTH);
        titleLbl.setStyle("-fx-text-fill: " + primaryText + "; -fx-font-weight: bold; -fx-font-size: 12px;");

        Label msgLbl = new Label(message == null ? "" : message);
        msgLbl.setWrapText(true);
        msgLbl.setMinHeight(Region.USE_PREF_SIZE);
        msgLbl.setMaxWidth(TEXT_WIDTH);
        msgLbl.setPrefWidth(TEXT_WIDTH);
        msgLbl.setStyle("-fx-text-fill: " + secondaryText + "; -fx-font-size: 11px;");

        VBox textBox = new VBox(4, titleLbl, msgLbl);
        textBox.setFillWidth(true);
        textBox.setMinHeight(Region.USE_PREF_SIZE);
        textBox.setMaxWidth(TEXT_WIDTH);
        textBox.setPrefWidth(TEXT_WIDTH);

        Button closeBtn = new Button("\u00D7");
        closeBtn.setStyle("-fx-text-fill: " + closeButtonColor + "; -fx-background-color: transparent; -fx-padding: 0 4; -fx-cursor: hand; -fx-font-size: 14px;");
        closeBtn.setMinWidth(BUTTON_WIDTH);
        closeBtn.setMaxWidth(BUTTON_WIDTH);
        // A null callback is allowed; the button then does nothing.
        closeBtn.setOnAction(e -> {
            if (onDismiss != null) onDismiss.run();
        });

        getChildren().addAll(accent, textBox, closeBtn);
        // With NEVER, the text box stays at its fixed width rather than absorbing spare row space.
        HBox.setHgrow(textBox, javafx.scene.layout.Priority.NEVER);

        setMinHeight(Region.USE_PREF_SIZE);

        setCursor(javafx.scene.Cursor.OPEN_HAND);
        setOnMousePressed(e -> {
            if (e.getButton() != MouseButton.PRIMARY) return;
            // Presses that land on the close button or its inner text are ignored and left
            // unconsumed, so the button still gets its click and no drag starts.
            if (e.getTarget() instanceof Node target && isDescendantOf(target, closeBtn)) return;
            // Example: a press at scene x 150 on a card at layoutX 100 stores 50; dragging to x
            // 200 then sets layoutX to 150.
            dragOffsetX = e.getSceneX() - getLayoutX();
            dragOffsetY = e.getSceneY() - getLayoutY();
            setCursor(javafx.scene.Cursor.CLOSED_HAND);
            e.consume();
        });
        setOnMouseDragged(e -> {
            if (e.getButton() != MouseButton.PRIMARY) return;
            if (e.getTarget() instanceof Node target && isDescendantOf(target, closeBtn)) return;
            setLayoutX(e.getSceneX() - dragOffsetX);
            setLayoutY(e.getSceneY() - dragOffsetY);
            dragged = true;
            e.consume();
        });
        setOnMouseReleased(e -> setCursor(javafx.scene.Cursor.OPEN_HAND));
    }

    /**
     * Walks up the parent chain; a node counts as its own descendant, and reaching a null parent
     * returns false.
     */
    private static boolean isDescendantOf(Node node, Node ancestor) {
        while (node != null) {
            if (node == ancestor) return true;
            node = node.getParent();
        }
        return false;
    }
}

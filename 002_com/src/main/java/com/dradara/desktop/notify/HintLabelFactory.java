package com.dradara.desktop.notify;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.scene.control.Label;

/**
 * Factory for creating the small "?" hint label next to components.
 */
public final class HintLabelFactory {

    private HintLabelFactory() {
    }

    /**
     * Create a small "?" Label whose click opens a NotificationCard.
     */
    public static Label createHintLabel(ReadOnlyStringProperty title, ReadOnlyStringProperty message) {
        // Each click reads the current property values, so later text changes show up; a null
        // property shows empty text. A second click on the same label closes the card again.
        Label hintLabel = new Label("?");
        hintLabel.setStyle("-fx-text-fill: #4A90E2; -fx-font-weight: bold; -fx-cursor: hand;");
        hintLabel.setOnMouseClicked(e -> {
            String titleText = (title == null) ? "" : title.get();
            String messageText = (message == null) ? "" : message.get();
            TooltipManager.getInstance().show(hintLabel, titleText, messageText);
            // Consumed so the click does not also reach the label's parents.
            e.consume();
        });
        return hintLabel;
    }
}

package com.dradara.desktop.dbeditor.row;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * Footer with prev/next buttons and the current row status.
 *
 * <p>Delegates clicks to the owning {@link DbSensorRowEditor} via callbacks.
 *
 * <p>Styling is applied via the {@code dbe-row-footer}, {@code dbe-pagination-btn}
 * and {@code dbe-row-footer-status} CSS classes.
 */
public final class SensorRowFooter {

    private final HBox root;
    private final Button prevButton;
    private final Button nextButton;
    private final Label statusLabel;

    private Runnable onPrev;
    private Runnable onNext;

    public SensorRowFooter() {
        // Buttons and label are spaced 8 pixels apart.
        root = new HBox(8);
        root.getStyleClass().add("dbe-row-footer");
        root.setPadding(new Insets(6, 8, 6, 8));
        root.setAlignment(Pos.CENTER_LEFT);

        prevButton = new Button("‹");
        prevButton.getStyleClass().add("dbe-pagination-btn");
        nextButton = new Button("›");
        nextButton.getStyleClass().add("dbe-pagination-btn");

        // Clicks before a handler is set are ignored.
        prevButton.setOnAction(e -> {
            if (onPrev != null) onPrev.run();
        });
        nextButton.setOnAction(e -> {
            if (onNext != null) onNext.run();
        });

        statusLabel = new Label();
        statusLabel.getStyleClass().add("dbe-row-footer-status");
        root.getChildren().addAll(prevButton, nextButton, statusLabel);

        // Starts as "#0" with both buttons disabled until the editor reports a loaded row.
        updateStatus(0, "", false, false);
    }

    /** The root node to insert into the editor's bottom region. */
    public Node getNode() {
        return root;
    }

    public void setOnPrev(Runnable handler) {
        this.onPrev = handler;
    }

    public void setOnNext(Runnable handler) {
        this.onNext = handler;
    }

    /**
     * Updates prev/next enabled state and the status text.
     *
     * @param rowId       current row id
     * @param sensorKey   sensor type label shown as-is
     * @param hasPrev     whether prev row exists
     * @param hasNext     whether next row exists
     */
    public void updateStatus(long rowId, String sensorKey,
            boolean hasPrev, boolean hasNext) {
        prevButton.setDisable(!hasPrev);
        nextButton.setDisable(!hasNext);
        // Null or empty sensorKey shows only "#id"; otherwise the key follows after a dot
        // separator.
        statusLabel.setText(
                "#" + rowId
                        + (sensorKey != null && !sensorKey.isEmpty()
                        ? "  ·  " + sensorKey
                        : ""));
    }
}

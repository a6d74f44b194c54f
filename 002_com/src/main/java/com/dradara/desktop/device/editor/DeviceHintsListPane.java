/*
 * Shows a device's match hints as a wrapping row of removable chips with an add button beneath.
 * Edits never touch the chips directly: removeHint and promptForHint copy the current list, change
 * the copy and set it back on the device. The chips are rebuilt later by onRefresh. That rebuild
 * happens only when the device session has moved and the copied list differs from the one last
 * rendered. The node changes are then posted to the FX thread.
 */
package com.dradara.desktop.device.editor;

import com.dradara.sensor.Device;
import com.dradara.desktop.app.MenuPage;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Device hint chip list — one-click add/remove.
 *
 * <p>A read-only wrap-layout of the device's match hints, each
 * rendered as a removable chip ({@code [ text ]×}) that deletes
 * itself on click. Below the chips sits an add button
 * that opens a small {@link TextInputDialog} prompting for the
 * hint text, then appends it to the model.</p>
 *
 * <p>Owns its own refresh cadence — chips rebuild only when the
 * device session and the underlying list have changed.</p>
 */
public final class DeviceHintsListPane extends MenuPage<VBox> {

    /**
     * Prefix for this pane's localisation keys.
     */
    public static final String DEVICE_HINTS_KEY  = "DeviceHintsListPane";

    public static final String ADD_KEY = DEVICE_HINTS_KEY + ".add";
    private final ReadOnlyStringProperty addText =
            localizedProperty(ADD_KEY);

    public static final String PROMPT_TITLE_KEY = DEVICE_HINTS_KEY + ".prompt.title";
    private final ReadOnlyStringProperty promptTitleText =
            localizedProperty(PROMPT_TITLE_KEY);

    public static final String PROMPT_HEADER_KEY = DEVICE_HINTS_KEY + ".prompt.header";
    private final ReadOnlyStringProperty promptHeaderText =
            localizedProperty(PROMPT_HEADER_KEY);

    private final Device device;
    private final FlowPane chipsPane;
    private final Button addButton;
    private final VBox pane;

    private long lastSession = -1L;
    /**
     * The list most recently scheduled for display, compared with equals to decide whether the
     * chips need rebuilding.
     */
    private List<String> hints = new ArrayList<>();

    public DeviceHintsListPane(Device device) {
        this.device = device;

        this.chipsPane = new FlowPane(6, 6);
        this.addButton = new Button();
        addButton.textProperty().bind(addText);
        // Each press opens the modal prompt; the new hint shows up only after a later refresh.
        addButton.setOnAction(e -> promptForHint());

        final HBox addRow = new HBox(addButton);
        addRow.setAlignment(Pos.CENTER_LEFT);
        addRow.setPadding(new Insets(6, 0, 0, 0));

        this.pane = new VBox(4, chipsPane, addRow);
        pane.getStyleClass().add("tc-chip-host");
    }

    @Override
    protected final long refreshIntervalMillis() { return 300; }

    @Override
    public final void onRefresh() {
        super.onRefresh();
        final long session = device.getSession();
        // A changed hint list is not picked up until the device session changes as well.
        if (session == lastSession) return;
        lastSession = session;

        final List<String> current = device.getMatchHints().get();
        // Copies the model list so later changes to it cannot alter the stored snapshot; null
        // becomes an empty list.
        final List<String> newValue = current == null ? new ArrayList<>() : new ArrayList<>(current);
        if (newValue.equals(hints)) return;
        // Updated before the UI work is posted, so the next tick compares against this list even
        // if the chips are not yet drawn.
        hints = newValue;

        Platform.runLater(() -> {
            final List<String> snapshot = newValue;
            // Rebuilds the strip from scratch, so chip order always follows list order.
            chipsPane.getChildren().clear();
            for (final String hint : snapshot) chipsPane.getChildren().add(chipFor(hint));
            // With no hints, a disabled-style italic placeholder label fills the strip instead.
            if (snapshot.isEmpty()) {
                final Label placeholder = new Label("(пусто)");
                placeholder.getStyleClass().addAll("tc-text-disabled", "tc-italic");
                chipsPane.getChildren().add(placeholder);
            }
        });
    }

    private void createContextMenu(List<String> snapshot) {
        chipsPane.getChildren().clear();
        for (final String hint : snapshot) chipsPane.getChildren().add(chipFor(hint));

        if (snapshot.isEmpty()) {
            final Label placeholder = new Label("(пусто)");
            placeholder.getStyleClass().addAll("tc-text-disabled", "tc-italic");
            chipsPane.getChildren().add(placeholder);
        }
    }

    private HBox chipFor(String hint) {
        final Label lbl = new Label(hint);
        lbl.getStyleClass().add("tc-text-primary");

        final Button close = new Button("×");
        close.getStyleClass().add("tc-chip-remove");
        // Each close button captures its own hint text and removes by value, not by position.
        close.setOnAction(e -> removeHint(hint));

        final HBox chip = new HBox(4, lbl, close);
        chip.setAlignment(Pos.CENTER_LEFT);
        chip.setPadding(new Insets(4, 6, 4, 8));
        chip.getStyleClass().add("tc-chip");
        return chip;
    }

    /**
     * List.remove(Object) drops only the first equal entry, so [a, b, a] becomes [b, a]. Removing
     * text that is absent still sets an unchanged copy.
     */
    private void removeHint(String hint) {
        final List<String> cur = device.getMatchHints().get();
        final List<String> newList = cur == null ? new ArrayList<>() : new ArrayList<>(cur);
        newList.remove(hint);
        device.getMatchHints().set(newList);
    }

    private void promptForHint() {
        final TextInputDialog dlg = new TextInputDialog();
        dlg.setTitle(promptTitleText.get());
        dlg.setHeaderText(promptHeaderText.get());
        // showAndWait blocks until the dialog closes; cancelling yields an empty Optional, so
        // nothing is added.
        dlg.showAndWait().ifPresent(text -> {
            if (text == null || text.isBlank()) return;
            final String trimmed = text.trim();
            final List<String> cur = device.getMatchHints().get();
            final List<String> newList = cur == null ? new ArrayList<>() : new ArrayList<>(cur);
            // The duplicate check uses the trimmed text, so entering " gps " when "gps" already
            // exists adds nothing.
            if (newList.contains(trimmed)) return; // no dup
            newList.add(trimmed);
            device.getMatchHints().set(newList);
        });
    }

    /**
     * Returns the VBox built in the constructor, which holds the chip strip above the add row.
     */
    @Override
    public final VBox getPane() { return pane; }
}

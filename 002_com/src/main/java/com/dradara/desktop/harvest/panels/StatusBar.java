/*
 * Builds a one-row status strip whose text and progress bar follow the state of the two task
 * processors, and which shows a localized ready message when neither is working. Both bindings
 * name their dependencies explicitly, so they recompute only when one of those properties changes.
 * The label, a flexible spacer, the progress bar, a separator and a network label are added left
 * to right, and getPane hands back the same container.
 */
package com.dradara.desktop.harvest.panels;

import com.dradara.desktop.app.MenuPage;
import com.dradara.desktop.task.queue.TaskProcessor;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public final class StatusBar extends MenuPage<Region> {

    public static final String NAME = "StatusBar";

    /**
     * Part of the text binding's dependencies, so a change to the localized ready text refreshes
     * the idle label.
     */
    private final ReadOnlyStringProperty readyMessage = localizedProperty("StatusBar.ready");

    private final HBox container = new HBox();

    public StatusBar() {
        container.getStyleClass().add("status-bar");

        final TaskProcessor processorMain = getDradara().getProcessorMain();
        final TaskProcessor processorSecond = getDradara().getProcessorSecond();

        Label lblStatus = new Label();
        // If both processors are working, the text joins both messages and adds the secondary
        // processor's progress as a percentage. If only one is working, its text is shown alone.
        // An active processor whose text is null is treated as idle here.
        lblStatus.textProperty().bind(Bindings.createStringBinding(() -> {
            boolean workerActive = processorMain.workedProperty().get();
            boolean indeterminateActive = processorSecond.workedProperty().get();

            String workerText = workerActive ? processorMain.textProperty().get() : null;
            String indeterminateTextVal = indeterminateActive ? processorSecond.textProperty().get() : null;

            if (workerText != null && indeterminateTextVal != null) {
                // The cast truncates, so a progress of 0.456 gives 45 and the label reads
                // something like "Saving  ·  Indexing 45%".
                int progress = (int) (processorSecond.progressProperty().get() * 100);
                return workerText + "  ·  " + indeterminateTextVal + " " + progress + "%";
            }

            if (workerText != null) {
                return workerText;
            }

            if (indeterminateTextVal != null) {
                return indeterminateTextVal;
            }

            // The dependency list below must include every property the lambda reads, or changes
            // to an omitted one would leave stale text.
            return readyMessage.get();
        }, processorMain.textProperty(), processorMain.workedProperty(),
                processorSecond.textProperty(), processorSecond.workedProperty(),
                processorSecond.progressProperty(), readyMessage));
        container.getChildren().add(lblStatus);

        HBox spacer = new HBox();
        spacer.setPadding(new Insets(0, 8, 0, 8));
        spacer.setPrefHeight(18);
        // The spacer takes all spare width, which pushes the progress bar, separator and network
        // label to the right edge.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        container.getChildren().add(spacer);

        ProgressBar progressBar = new ProgressBar();
        // The main processor's progress wins while it is working; otherwise the secondary value is
        // used, even when it is idle.
        progressBar.progressProperty().bind(Bindings.createDoubleBinding(() -> {
            if (processorMain.workedProperty().get()) {
                return processorMain.progressProperty().get();
            }
            return processorSecond.progressProperty().get();
        }, processorMain.workedProperty(), processorMain.progressProperty(), processorSecond.progressProperty()));
        // A hidden bar is still managed, so it keeps its 300-pixel slot and the network label does
        // not shift.
        progressBar.visibleProperty().bind(processorMain.workedProperty().or(processorSecond.workedProperty()));
        progressBar.setPrefHeight(16);
        progressBar.setPrefWidth(300);
        container.getChildren().add(progressBar);

        Separator separator = new Separator(Orientation.VERTICAL);
        separator.prefHeight(7);
        separator.setPadding(new Insets(2, 8, 2, 8));
        container.getChildren().add(separator);

        // Fixed text with no binding; nothing in this class changes it.
        Label lblNetwork = new Label("Offline");
        container.getChildren().add(lblNetwork);

        container.setPadding(new Insets(2, 8, 2, 8));
    }

    @Override
    public final Region getPane() {
        return container;
    }
}

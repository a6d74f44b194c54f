/*
 * Draws a task's status as a small styled dot with a localized tooltip, followed by the task
 * title. The dot, label, tooltip and box are built once per cell and reused across rows. Each
 * update only swaps the dot's style class and the two texts.
 */
package com.dradara.desktop.devicelist;

import com.dradara.desktop.task.queue.Task;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Circle;

/**
 * Ячейка статуса: виджет (точка) + текст.
 */
final class StatusCell extends TableCell<Task, Task> {
    private final Circle          statusDot = new Circle(4);
    private final Label           titleLabel = new Label();
    private final Tooltip         tooltip = new Tooltip();
    private final HBox            container = new HBox(8, statusDot, titleLabel);
    final TaskListPanel panel;

    StatusCell(TaskListPanel panel) {
        super();
        this.panel = panel;
        container.setAlignment(Pos.CENTER_LEFT);
        statusDot.getStyleClass().add("status-dot");
        Tooltip.install(statusDot, tooltip);
    }

    @Override
    protected final void updateItem(Task item, boolean empty) {
        super.updateItem(item, empty);
        // The dot keeps its old style class here; the next update for a filled row replaces it.
        if (empty || item == null) {
            setGraphic(null);
            return;
        }
        var status = item.getStatus();
        // Clears every earlier status class first, or a reused cell would gather classes from
        // earlier rows. E.g. FINISH_OK becomes status-dot-finish-ok.
        statusDot.getStyleClass().removeIf(c -> c.startsWith("status-dot-"));
        statusDot.getStyleClass().add("status-dot-" + status.name().toLowerCase().replace('_', '-'));
        // Tooltip texts come from the panel's translate with its public status keys.
        tooltip.setText(switch (status) {
            case READY -> panel.translate(TaskListPanel.KEY_STATUS_READY);
            case WORK -> panel.translate(TaskListPanel.KEY_STATUS_WORK);
            case PAUSED -> panel.translate(TaskListPanel.KEY_STATUS_PAUSED);
            case FINISH_OK -> panel.translate(TaskListPanel.KEY_STATUS_OK);
            case FINISH_ABORT -> panel.translate(TaskListPanel.KEY_STATUS_ABORTED);
            case FINISH_ERROR -> panel.translate(TaskListPanel.KEY_STATUS_ERROR);
        });
        titleLabel.setText(item.getTitle());
        setGraphic(container);
    }

}

/*
 * Gives each active-task row a stop button that cancels the task the cell currently points to. The
 * task reference is refreshed on every update and cleared for empty or out-of-range rows, so a
 * click there does nothing.
 */
package com.dradara.desktop.devicelist;

import com.dradara.desktop.task.queue.Task;

import javafx.scene.control.Button;
import javafx.scene.control.TableCell;

/**
 * Ячейка «Стоп» в таблице активных задач.
 */
final class StopCell extends TableCell<Task, Void> {
    private Task task;
    private final Button stopButton = new Button();
    final TaskListPanel panel;

    StopCell(TaskListPanel panel) {
        super();
        this.panel = panel;
        // The button label follows the panel's localized stop text.
        stopButton.textProperty().bind(this.panel.stop);
        stopButton.getStyleClass().addAll("button-ghost", "button-compact");
        stopButton.setOnAction(e -> {
            if (task == null) return;
            TaskListPanel.LOG.debug("Stop button: aborting task '{}'", task.getTitle());
            task.cancel();
        });
    }

    @Override
    protected final void updateItem(Void item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
            this.task = null;
            setGraphic(null);
            return;
        }
        // The task is reassigned on every update, since a reused cell can move to another row.
        this.task = getTableView().getItems().get(getIndex());
        setGraphic(stopButton);
    }

}

/*
 * Shows, in each row of the recent-tasks table, the node returned by that row's task getView().
 * The task is looked up by row index because the column has no cell value.
 */
package com.dradara.desktop.devicelist;

import com.dradara.desktop.task.queue.Task;

import javafx.scene.control.TableCell;

/**
 * Ячейка результата/действий в таблице недавних задач.
 */
final class ActionsCell extends TableCell<Task, Void> {
    private Task task;

    @Override
    protected final void updateItem(Void item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
            this.task = null;
            setGraphic(null);
            return;
        }
        var newTask = getTableView().getItems().get(getIndex());
        // The same task instance keeps its graphic, so its view node is not reattached on every
        // update.
        if (newTask == task) {
            return;
        }
        this.task = newTask;
        setGraphic(newTask.getView());
    }

}

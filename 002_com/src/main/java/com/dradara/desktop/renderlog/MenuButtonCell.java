package com.dradara.desktop.renderlog;

import com.dradara.preview.PreviewRequest;

import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;

/**
 * Table cell with a ⋮ menu button. Clicking it shows the context menu of the owning row.
 *
 * <p>The button is hidden for empty cells and rows without an item.
 */
final class MenuButtonCell extends TableCell<PreviewRequest, Void> {

    /**
     * One button per cell, reused as the cell is recycled across rows.
     */
    private final Button btn = new Button("⋮");

    MenuButtonCell() {
        btn.getStyleClass().add("button-compact");
        btn.setStyle("-fx-background-color: transparent; -fx-padding: 2 6 2 6;");
        btn.setOnAction(e -> {
            TableRow<PreviewRequest> row = getTableRow();
            // The row can be null while the cell is detached. The menu is null for empty rows, so
            // nothing is shown then.
            if (row == null) return;
            ContextMenu cm = row.getContextMenu();
            if (cm != null) {
                // The menu is anchored below the button rather than at the mouse position.
                cm.show(btn, Side.BOTTOM, 0, 0);
            }
        });
    }

    @Override
    protected void updateItem(Void item, boolean empty) {
        super.updateItem(item, empty);
        // Hidden both for empty cells and for rows with no item, so the button never opens a menu
        // that has no entry.
        if (empty || getTableRow() == null || getTableRow().getItem() == null) {
            setGraphic(null);
        } else {
            setGraphic(btn);
        }
    }
}

/*
 * Renders the closed CameraTypeSelector's current mode. The text is the selector's translation of
 * CAMERA_TYPE_KEY, a dot and the mode's value, or empty text when the cell is empty or holds null.
 */
package com.dradara.desktop.editors;

import com.dradara.geo.state.ModeState;

import javafx.scene.control.ListCell;

final class CameraTypeButtonCell
        extends ListCell<ModeState.Mode> {
    final CameraPropertyItem.CameraTypeSelector glueObject;

    CameraTypeButtonCell(CameraPropertyItem.CameraTypeSelector selector) {
        super();
        this.glueObject = selector;
    }

    private void setLabel(ModeState.Mode type, boolean empty) {
        super.updateItem(type, empty);
        // Cells are reused, so an empty cell or a null mode must clear its text, or it would keep
        // a stale label.
        if (empty || type == null) {
            setText("");
        } else {
            setText(glueObject.translate(CameraPropertyItem.CAMERA_TYPE_KEY + "." + type.getValue()));
        }
    }

    @Override
    protected final void updateItem(ModeState.Mode item, boolean empty) {
        setLabel(item, empty);
    }
}

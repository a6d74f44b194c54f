package com.dradara.desktop.editors;

import com.dradara.map.state.MapModeState;

import javafx.scene.control.ListCell;

final class CameraTypeButtonCell
        extends ListCell<MapModeState.MapMode> {
    final CameraPropertyItem.CameraTypeSelector glueObject;

    CameraTypeButtonCell(CameraPropertyItem.CameraTypeSelector selector) {
        super();
        this.glueObject = selector;
    }

    /**
     * Empty and null cells get an empty label so a reused cell shows no leftover text.
     */
    private void setLabel(MapModeState.MapMode type, boolean empty) {
        super.updateItem(type, empty);
        if (empty || type == null) {
            setText("");
        } else {
            // Uses the same key rule as CameraTypeListCell, so the list and the button show the
            // same text.
            setText(glueObject.translate(CameraPropertyItem.CAMERA_TYPE_KEY + "." + type.getId()));
        }
    }

    @Override
    protected final void updateItem(MapModeState.MapMode item, boolean empty) {
        setLabel(item, empty);
    }
}

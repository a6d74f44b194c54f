/*
 * Shows each source node in the reassignment list as a check box and a label holding the node's
 * title and relative path. The check box is bound both ways to that node's selection property in a
 * map shared with the dialog. Because list cells are reused, the binding from the previous item is
 * released before the next one is made.
 */
package com.dradara.desktop.dialogs;

import com.dradara.sensor.SourceNode;

import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

final class ReassignCell extends ListCell<SourceNode> {

    final Map map;
    private final CheckBox checkBox = new CheckBox();
    private final Label titleLabel = new Label();
    private final HBox container = new HBox(8, checkBox, titleLabel);
    // Selection property the check box is currently bound to, released when the cell is reused
    private BooleanProperty boundProperty;

    ReassignCell(Map selection) {
        map = selection;
    }

    private void updateCell(SourceNode item, boolean empty) {
        super.updateItem(item, empty);
        // Unbinding first stops a reused cell from also toggling the property of the item it
        // showed before.
        if (boundProperty != null) {
            checkBox.selectedProperty().unbindBidirectional(boundProperty);
            boundProperty = null;
        }
        // Empty cells drop their graphic so no stale check box stays visible.
        if (empty || item == null) {
            setGraphic(null);
            setText(null);
            return;
        }
        // The map is keyed by node and holds one selection property per listed item.
        BooleanProperty prop = (BooleanProperty) map.get(item);
        checkBox.setSelected(prop.get());
        checkBox.selectedProperty().bindBidirectional(prop);
        boundProperty = prop;
        // For example, a node titled A at path b/c shows as "A  ·  b/c".
        titleLabel.setText(item.getTitle() + "  ·  " + item.getRelativePath());
        setGraphic(container);
        setText(null);
    }

    @Override
    protected final void updateItem(SourceNode item, boolean empty) {
        updateCell(item, empty);
    }
}

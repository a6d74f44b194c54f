package com.dradara.desktop.editors;

import com.dradara.desktop.controls.PropertyListPane;
import com.dradara.map.state.MapModeState;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.ComboBox;

import org.controlsfx.property.editor.AbstractPropertyEditor;

/**
 * Connects a CameraTypeSelector to a property sheet item through its selection model.
 */
final class CameraTypePropertyEditor
        extends AbstractPropertyEditor<MapModeState.MapMode, ComboBox<MapModeState.MapMode>> {

    CameraTypePropertyEditor(PropertyListPane.PropertyItem property, CameraPropertyItem.CameraTypeSelector editor) {
        super(property, editor);
    }

    /**
     * The selected item is the observed value, so a cleared selection is reported as null.
     */
    protected final ObservableValue<MapModeState.MapMode> getObservableValue() {
        return getEditor().getSelectionModel().selectedItemProperty();
    }

    @Override
    public final void setValue(MapModeState.MapMode type) {
        // A mode not in the list leaves the selection as it is.
        getEditor().getSelectionModel().select(type);
    }
}

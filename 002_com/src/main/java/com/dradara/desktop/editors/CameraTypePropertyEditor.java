/*
 * Adapts a CameraTypeSelector to a ControlsFX property sheet. AbstractPropertyEditor observes the
 * selected item returned by getObservableValue, and setValue moves the selection to the given
 * mode.
 */
package com.dradara.desktop.editors;

import com.dradara.desktop.controls.PropertyListPane;
import com.dradara.geo.state.ModeState;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.ComboBox;

import org.controlsfx.property.editor.AbstractPropertyEditor;

final class CameraTypePropertyEditor
        extends AbstractPropertyEditor<ModeState.Mode, ComboBox<ModeState.Mode>> {

    CameraTypePropertyEditor(PropertyListPane.PropertyItem property, CameraPropertyItem.CameraTypeSelector editor) {
        super(property, editor);
    }

    protected final ObservableValue<ModeState.Mode> getObservableValue() {
        // This selected-item property is the value AbstractPropertyEditor watches to pass changes
        // on to the property item.
        return getEditor().getSelectionModel().selectedItemProperty();
    }

    @Override
    public final void setValue(ModeState.Mode type) {
        // Only moves the selection; the change event that follows is what reaches the property
        // item.
        getEditor().getSelectionModel().select(type);
    }
}

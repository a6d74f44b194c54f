/*
 * Edits a ZoneId property through a TimeZoneComboBox, mapping the property value onto the combo
 * box's selection and reporting the selected zone back.
 */
package com.dradara.desktop.property.editors;

import com.dradara.desktop.controls.TimeZoneComboBox;

import java.time.ZoneId;

import javafx.beans.value.ObservableValue;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.AbstractPropertyEditor;

final class ZoneIdEditor extends AbstractPropertyEditor<ZoneId, TimeZoneComboBox> {

    ZoneIdEditor(PropertySheet.Item property, TimeZoneComboBox editor) {
        super(property, editor);
    }

    @Override
    protected final ObservableValue<ZoneId> getObservableValue() {
        // The selected item is what the editor reports, so a change in selection is the editor's
        // change in value.
        return getEditor().getSelectionModel().selectedItemProperty();
    }

    @Override
    public final void setValue(ZoneId value) {
        // Selection goes through the selection model by object, so the value is shown only if the
        // combo box can match it to one of its items.
        getEditor().getSelectionModel().select(value);
    }
}

/*
 * Edits a Long property through a LongField, with the field's value property serving as both the
 * observed value and the target of setValue.
 */
package com.dradara.desktop.property.editors;

import com.dradara.desktop.controls.LongField;

import javafx.beans.value.ObservableValue;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.AbstractPropertyEditor;

final class DurationEditor extends AbstractPropertyEditor<Long, LongField> {

    DurationEditor(PropertySheet.Item property, LongField editor) {
        super(property, editor);
    }

    @Override
    protected final ObservableValue<Long> getObservableValue() {
        return getEditor().valueProperty();
    }

    @Override
    public final void setValue(Long value) {
        // The value is written straight into the field's property, so the field reflects it.
        getEditor().valueProperty().set(value);
    }
}

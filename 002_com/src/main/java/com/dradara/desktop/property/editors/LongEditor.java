/*
 * Edits a Long property through a LongSpinner, with the spinner's value property serving both as
 * the reported value and as the target of setValue.
 */
package com.dradara.desktop.property.editors;

import com.dradara.desktop.controls.LongSpinner;

import javafx.beans.value.ObservableValue;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.AbstractPropertyEditor;

final class LongEditor extends AbstractPropertyEditor<Long, LongSpinner> {

    LongEditor(PropertySheet.Item property, LongSpinner editor) {
        super(property, editor);
    }

    @Override
    protected final ObservableValue<Long> getObservableValue() {
        return getEditor().valueProperty();
    }

    @Override
    public final void setValue(Long value) {
        getEditor().valueProperty().set(value);
    }
}

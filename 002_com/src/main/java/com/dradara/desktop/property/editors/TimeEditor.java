package com.dradara.desktop.property.editors;

import com.dradara.desktop.datetime.TimeField;

import java.time.LocalTime;

import javafx.beans.value.ObservableValue;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.AbstractPropertyEditor;

final class TimeEditor extends AbstractPropertyEditor<LocalTime, TimeField> {

    TimeEditor(PropertySheet.Item property, TimeField field) {
        super(property, field);
    }

    @Override
    protected final ObservableValue<LocalTime> getObservableValue() {
        return getEditor().getTimeValue();
    }

    @Override
    public final void setValue(LocalTime value) {
        // The text is set as well as the value so the field shows the new time. TimeField cannot
        // hold null, so a null value only clears the text.
        if (value == null) {
            getEditor().setText("");
            return;
        }
        getEditor().setValue(value);
        getEditor().setText(value.toString());
    }
}

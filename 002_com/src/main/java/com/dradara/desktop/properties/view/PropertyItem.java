/*
 * Adapts one ValueEditor to the item interface of the ControlsFX PropertySheet. Every getter and
 * setter passes through to the editor, and reset re-reads its value.
 */
package com.dradara.desktop.properties.view;

import com.dradara.desktop.editors.ValueEditor;

import java.util.Optional;

import javafx.beans.value.ObservableValue;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;

public final class PropertyItem implements PropertySheet.Item {
    private final ValueEditor stateValue;

    public PropertyItem(ValueEditor stateValue) {
        this.stateValue = stateValue;
    }
    
    public final ValueEditor getStateValueDisplay() {
        return this.stateValue;
    }
    
    public final boolean isEditable() {
        return !stateValue.isReadOnly();
    }

    public final Class<?> getType() {
        return stateValue.getType();
    }

    /**
     * An empty category puts every item in the same group.
     */
    public final String getCategory() {
        return "";
    }

    /**
     * Gives an empty name when the editor has no title property.
     */
    public final String getName() {
        if (stateValue.titleProperty() == null) {
            return "";
        }
        return stateValue.titleProperty().get();
    }

    public final String getDescription() {
        if (stateValue.tooltipProperty() == null) {
            // Falls back to the name, so the description is never taken from a missing tooltip
            // property.
            return getName();
        }
        return stateValue.tooltipProperty().get();
    }

    public final Object getValue() {
        return stateValue.get();
    }

    public final void setValue(Object value) {
        stateValue.set(value);
    }

    /**
     * Optional.of throws if valueProperty() returns null.
     */
    public final Optional<ObservableValue<? extends Object>> getObservableValue() {
        return Optional.of(stateValue.valueProperty());
    }

    /**
     * PropertyGroupBox.EditorFactory returns this editor for the item.
     */
    public final PropertyEditor<?> getEditor() {
        return stateValue.getPropertyEditor();
    }
    
    /**
     * Called by PropertyGroupBox.updateItems for items that remain in the sheet.
     */
    public final void reset() {
        stateValue.refresh();
    }
}

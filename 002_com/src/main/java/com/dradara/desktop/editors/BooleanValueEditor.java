/*
 * Binds a CheckBox to a Boolean model value: the box starts from getRawValue, each toggle is
 * written back through setRawValue, and refresh pushes the model value into the box again.
 */
package com.dradara.desktop.editors;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;

public abstract class BooleanValueEditor
        extends ValueEditor<Boolean> {

    @Override
    protected final Node createEditor() {
        CheckBox cb = new CheckBox();
        cb.selectedProperty().set(getRawValue());
        // The listener is added after the initial set, so building the box does not write the
        // value back.
        cb.selectedProperty().addListener((observable, oldValue, newValue) -> setRawValue(newValue));

        return cb;
    }

    @Override
    public CheckBox getEditor() {
        return (CheckBox) super.getEditor();
    }

    @Override
    public final void refresh() {
        // The model value must not be null here, since the selected property holds a primitive
        // boolean.
        getEditor().selectedProperty().set(getRawValue());
    }
}

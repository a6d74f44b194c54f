/*
 * Edits an Integer model value through a NumberField built for Integer, seeding the field from the
 * model and writing each reported number back. Unlike the Double variant, createEditor is not
 * final and can be overridden.
 */
package com.dradara.desktop.editors;

import com.dradara.desktop.controls.NumberField;

import javafx.scene.Node;

public abstract class IntegerValueEditor
        extends ValueEditor<Integer> {

    @Override
    protected Node createEditor() {
        NumberField tf = new NumberField(Integer.class);

        tf.setValue(getRawValue());
        // Requires a non-null model value, since toString is called on it.
        tf.setText(getRawValue().toString());

        // The number is parsed back through its string form with Integer.valueOf.
        tf.numberProperty().addListener((observable, oldValue, newValue) -> setRawValue(Integer.valueOf(newValue.toString())));

        return tf;
    }

    @Override
    public NumberField getEditor() {
        return (NumberField) super.getEditor();
    }

    @Override
    public final void refresh() {
        getEditor().setValue(getRawValue());
        getEditor().setText(getRawValue().toString());
    }
}

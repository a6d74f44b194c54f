/*
 * Edits a Double model value through a NumberField built for Double, copying the model into the
 * field on creation and refresh and writing each reported number back.
 */
package com.dradara.desktop.editors;

import com.dradara.desktop.controls.NumberField;

import javafx.scene.Node;

public abstract class DoubleValueEditor
        extends ValueEditor<Double> {

    @Override
    protected final Node createEditor() {
        NumberField tf = new NumberField(Double.class);

        tf.setValue(getRawValue());
        // getRawValue must not return null here, or toString throws.
        tf.setText(getRawValue().toString());

        // The reported number is rebuilt as a Double from its string form, whatever Number subtype
        // the field hands over.
        tf.numberProperty().addListener((observable, oldValue, newValue) -> setRawValue(Double.valueOf(newValue.toString())));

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

/*
 * Edits a String model value through a StringField: the field is seeded from getRawValue, and each
 * change of its value property is written back through setRawValue.
 */
package com.dradara.desktop.editors;

import com.dradara.desktop.ui.controls.StringField;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;

public abstract class TextValueEditor
        extends ValueEditor<String> {

    @Override
    protected Node createEditor() {
        StringField tf = new StringField();
        // The field is set before the listener is attached, so the initial value is not written
        // back.
        tf.valueProperty().set(getRawValue());
        tf.valueProperty().addListener(new ChangeListener<String>() {

            private void applyValue(String val) {
                setRawValue(val);
            }

            @Override
            public final void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                applyValue(newValue);
            }
        });

        return tf;
    }

    @Override
    public StringField getEditor() {
        return (StringField) super.getEditor();
    }

    @Override
    public final void refresh() {
        // A differing model value fires the listener above, which writes that same value back
        // through setRawValue.
        getEditor().valueProperty().set(getRawValue());
    }
}

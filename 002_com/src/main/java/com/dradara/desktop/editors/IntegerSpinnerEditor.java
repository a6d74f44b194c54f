/*
 * Edits an Integer model value with an editable Spinner that covers the whole int range. A null
 * model value is shown as 0, and only non-null spinner values are written back.
 */
package com.dradara.desktop.editors;

import javafx.scene.Node;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

public abstract class IntegerSpinnerEditor
        extends ValueEditor<Integer> {

    @Override
    protected final Node createEditor() {
        Integer value = getRawValue();
        Spinner<Integer> tf = new Spinner<Integer>();
        // The full Integer.MIN_VALUE to Integer.MAX_VALUE range means no model value is clamped on
        // display; a null value starts at 0.
        tf.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(Integer.MIN_VALUE,
                Integer.MAX_VALUE, value == null ? 0 : value));
        tf.setEditable(true);
        tf.valueProperty().addListener((observable, oldValue, newValue) -> {
            // Null spinner values are skipped, so this listener never writes null into the model.
            if (newValue != null) {
                setRawValue(newValue);
            }
        });

        return tf;
    }

    @Override
    public Spinner<Integer> getEditor() {
        return (Spinner<Integer>) super.getEditor();
    }

    @Override
    public final void refresh() {
        Integer value = getRawValue();
        if (value == null) {
            value = 0;
        }
        // A changed factory value fires the listener above, which writes the same value back to
        // the model.
        getEditor().getValueFactory().setValue(value);
    }
}

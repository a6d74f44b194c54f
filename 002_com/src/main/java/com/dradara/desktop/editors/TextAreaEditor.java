/*
 * Base for string editors shown as a wrapping three-row text area, where a null raw value shows as
 * empty text. Every text change is written at once through setRawValue.
 */
package com.dradara.desktop.editors;

import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.control.TextArea;

public abstract class TextAreaEditor extends ValueEditor<String> {

    private static int defaultRowCount() {
        return 3;
    }

    protected final Node createEditor() {
        TextArea area = new TextArea();
        area.setWrapText(true);
        area.setPrefRowCount(defaultRowCount());
        area.setText(getRawValue() == null ? "" : getRawValue());
        area.textProperty().addListener((obv, oldValue, newValue) -> setRawValue(newValue));
        return area;
    }

    public TextArea getEditor() {
        return (TextArea) super.getEditor();
    }

    public final void refresh() {
        String newValue = getRawValue();
        TextArea area = getEditor();
        // Skipping equal text keeps setText from moving the caret and firing the change listener,
        // which would write the same value back.
        if (Objects.equals(area.getText(), newValue))
            return;
        area.setText(newValue == null ? "" : newValue);
    }
}

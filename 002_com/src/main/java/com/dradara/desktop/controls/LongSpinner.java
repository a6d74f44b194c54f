/*
 * A text field bound to a TextFormatter with a LongStringConverter that starts at 0. The value
 * property is the formatter's own, so it changes when the text is committed or a key steps it.
 */
package com.dradara.desktop.controls;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.util.converter.LongStringConverter;

/**
 * Field holding a Long value; the up and down keys step it by one.
 */
public class LongSpinner extends TextField {
    private final TextFormatter<Long> formatter = new TextFormatter<>(new LongStringConverter(), 0L);

    public LongSpinner() {
        setTextFormatter(formatter);
        setOnKeyPressed(e -> {
            Long v = formatter.getValue();
            if (e.getCode() == KeyCode.UP || e.getCode() == KeyCode.DOWN) {
                // A null value, as from empty text, counts as 0, so UP gives 1. Consuming the
                // event keeps the key from moving the caret.
                formatter.setValue((v == null ? 0L : v) + (e.getCode() == KeyCode.UP ? 1 : -1));
                e.consume();
            }
        });
    }

    public ObjectProperty<Long> valueProperty() {
        return formatter.valueProperty();
    }
}

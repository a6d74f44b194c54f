package com.dradara.desktop.ui.controls;

import javafx.beans.property.StringProperty;
import javafx.scene.control.TextField;

/**
 * Text field whose value is its text.
 */
public class StringField extends TextField {

    /**
     * Returns textProperty itself, so listeners and bindings see every text edit.
     */
    public StringProperty valueProperty() {
        return textProperty();
    }
}

/*
 * Keeps a LocalTime value property and a plain text field in step inside a growing HBox. Focus
 * changes and Enter parse the text as an ISO local time into the value, and any value change
 * rewrites the text, showing "00:00:00" for null. Text that is blank or fails to parse leaves the
 * value unchanged and is then overwritten with the value's text, so bad entries revert. Timestamps
 * convert through the zone id in timeZoneId, "UTC" by default.
 */
package com.dradara.desktop.datetime;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.cydebex.core.state.Time;

/**
 * Panel combining a view of time with a keyboard entry.
 */
public class TimeFieldBox extends HBox {
    public static final String DEFAULT_TEXT = "00:00:00";

    private final TextField textField = new TextField();

    private final ObjectProperty<LocalTime> value = new SimpleObjectProperty<>();

    private final StringProperty timeZoneId = new SimpleStringProperty("UTC");

    public TimeFieldBox() {
        super();
        HBox.setHgrow(this.textField, Priority.ALWAYS);
        getChildren().add(this.textField);

        // update value when the text field loses focus
        textField.focusedProperty().addListener((o, oldValue, newValue) -> syncValueFromText());

        // update value when user presses enter in the text field
        textField.addEventHandler(KeyEvent.KEY_RELEASED, k -> {
            if (k.getCode() == KeyCode.ENTER) {
                syncValueFromText();
            } else if (k.getCode() == KeyCode.ESCAPE) {
                // escape is ignored
            }
        });

        value.addListener((o, oldValue, newValue) -> syncTextFromValue());

    }

    private void syncTextFromValue() {
        LocalTime newValue = this.valueProperty().get();
        String text = DEFAULT_TEXT;
        if (newValue != null) {
            // Seconds are written even when zero, so 12:30 shows as "12:30:00", and a nonzero
            // fraction adds digits, as in "12:30:00.5".
            text = newValue.format(DateTimeFormatter.ISO_LOCAL_TIME);
        }
        textField.setText(text);
    }

    private void syncValueFromText() {
        LocalTime newValue = null;
        String textString = textField.getText();
        if (textString != null && !textString.trim().isEmpty()) {
            try {
                newValue = LocalTime.from(DateTimeFormatter.ISO_LOCAL_TIME.parse(textString));
            } catch (Exception e) {
                newValue = this.valueProperty().get();
            }
        } else {
            newValue = this.valueProperty().get();
        }
        this.valueProperty().set(newValue);

        // Setting an equal time fires no change listener, so the text is rewritten here. This
        // turns rejected input such as "25:00" back into the previous time and normalises "12:30"
        // to "12:30:00".
        syncTextFromValue();
    }

    public ObjectProperty<LocalTime> valueProperty() {
        return value;
    }

    public void setValue(LocalTime value) {
        valueProperty().set(value);
    }

    public StringProperty timeZoneIdProperty() {
        return timeZoneId;
    }

    public void setValue(Long ts) {
        setValue(Time.toLocalTime(timeZoneIdProperty().get(), ts));
    }
}

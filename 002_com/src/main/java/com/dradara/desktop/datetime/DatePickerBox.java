/*
 * Wraps a JavaFX DatePicker in a growing HBox and mirrors its date into a separate value property
 * that callers use. Picker edits, focus changes and Enter copy the picker date into value, and any
 * change to value is pushed back into the picker. The two listeners stop after one round because
 * an object property reports a change only when the new LocalDate differs from the old by equals.
 * A numeric timestamp can also be set, converted through the zone id held in timeZoneId.
 */
package com.dradara.desktop.datetime;

import java.time.LocalDate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.DatePicker;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.cydebex.core.state.Time;

public final class DatePickerBox extends HBox {
    private final DatePicker datePicker = new DatePicker();

    private final ObjectProperty<LocalDate> value = new SimpleObjectProperty<>();

    private final StringProperty timeZoneId = new SimpleStringProperty("UTC");

    public DatePickerBox() {
        super();
        HBox.setHgrow(this.datePicker, Priority.ALWAYS);
        getChildren().add(this.datePicker);

        // update value when datePicker loses focus or new date selected
        datePicker.valueProperty().addListener((o, oldValue, newValue) -> syncValueFromPicker());

        // Fires on both gaining and losing focus, so the value is resynced on either kind of focus
        // change.
        datePicker.focusedProperty().addListener((o, oldValue, newValue) -> syncValueFromPicker());

        // update value when user presses enter in datePicker
        datePicker.addEventHandler(KeyEvent.KEY_RELEASED, k -> {
            if (k.getCode() == KeyCode.ENTER) {
                syncValueFromPicker();
            } else if (k.getCode() == KeyCode.ESCAPE) {
                // escape is ignored
            }
        });

        // keep the picker in sync with value
        value.addListener((o, oldValue, newValue) -> syncPickerFromValue());
    }

    private void syncPickerFromValue() {
        LocalDate newValue = this.valueProperty().get();
        datePicker.valueProperty().set(newValue);
    }

    private void syncValueFromPicker() {
        this.valueProperty().set(datePicker.valueProperty().get());
    }

    public final ObjectProperty<LocalDate> valueProperty() {
        return value;
    }

    public final void setValue(LocalDate value) {
        valueProperty().set(value);
    }

    public final StringProperty timeZoneIdProperty() {
        return timeZoneId;
    }

    /**
     * Converts using the current zone id, which is "UTC" unless changed; a bare null argument is
     * ambiguous between the two setValue overloads and needs a cast.
     */
    public final void setValue(Long ts) {
        setValue(Time.toLocalDate(timeZoneIdProperty().get(), ts));
    }
}

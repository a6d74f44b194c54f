package com.dradara.desktop.editor.controls;

import com.dradara.sensor.Sensor;
import com.dradara.sensor.SensorList;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

/**
 * Picks one sensor of a list by type; with none picked it shows the not-set title.
 */
public class SensorListControl extends ComboBox<Sensor> {

    private final StringProperty notSetTitle = new SimpleStringProperty("");

    public SensorListControl(SensorList sensors) {
        setItems(sensors);
        promptTextProperty().bind(notSetTitle);
        setConverter(new StringConverter<>() {
            @Override
            public String toString(Sensor sensor) {
                return sensor == null ? notSetTitle.get() : sensor.getType();
            }

            @Override
            public Sensor fromString(String text) {
                return null;
            }
        });
    }

    public StringProperty notSetTitleProperty() {
        return notSetTitle;
    }

    /** Replaces the items with the sensors of the list; a null list leaves none. */
    public void setItems(SensorList sensors) {
        getItems().clear();
        if (sensors != null) {
            for (Sensor sensor : sensors) {
                getItems().add(sensor);
            }
        }
    }

    /** Selects the sensor with this id; an unknown or null id clears the selection. */
    public void setSelectedId(Long id) {
        for (Sensor sensor : getItems()) {
            if (id != null && sensor.getId() == id) {
                getSelectionModel().select(sensor);
                return;
            }
        }
        getSelectionModel().clearSelection();
    }
}

package com.dradara.desktop.ui.controls;

import com.dradara.sensor.SourceList;
import com.dradara.sensor.SourceNode;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

/**
 * Picks one source of a list by title; with none picked it shows the not-set title.
 */
public class SourceComboBox extends ComboBox<SourceNode> {

    private final StringProperty notSetTitle = new SimpleStringProperty("");

    public SourceComboBox(SourceList sources) {
        for (SourceNode node : sources) {
            getItems().add(node);
        }
        promptTextProperty().bind(notSetTitle);
        setConverter(new StringConverter<>() {
            @Override
            public String toString(SourceNode node) {
                return node == null ? notSetTitle.get() : node.getTitle();
            }

            @Override
            public SourceNode fromString(String text) {
                return null;
            }
        });
    }

    public StringProperty notSetTitleProperty() {
        return notSetTitle;
    }

    /** Selects the source with this id; an unknown or null id clears the selection. */
    public void setSourceId(Long id) {
        for (SourceNode node : getItems()) {
            if (id != null && node.getId() == id) {
                getSelectionModel().select(node);
                return;
            }
        }
        getSelectionModel().clearSelection();
    }
}

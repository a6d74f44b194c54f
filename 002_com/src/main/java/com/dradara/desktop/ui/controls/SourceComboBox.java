package com.dradara.desktop.ui.controls;

import com.dradara.sensor.ItemContainer;
import com.dradara.sensor.ProjectItem;

import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

/**
 * Picks one item of a list (a source, a sensor) by its title; with none picked it shows the
 * not-set title.
 */
public class SourceComboBox<T extends ProjectItem> extends ComboBox<T> {

    private final StringProperty notSetTitle = new SimpleStringProperty("");

    public SourceComboBox(ItemContainer<T> items, Function<T, String> title) {
        setItems(items);
        // The prompt shows while nothing is selected; the binding keeps it in step with the
        // not-set title.
        promptTextProperty().bind(notSetTitle);
        setConverter(new StringConverter<>() {
            @Override
            public String toString(T item) {
                // A null item renders as the not-set title, matching the prompt.
                return item == null ? notSetTitle.get() : title.apply(item);
            }

            @Override
            public T fromString(String text) {
                // Items are only picked, never typed, so text maps to no item.
                return null;
            }
        });
    }

    public StringProperty notSetTitleProperty() {
        return notSetTitle;
    }

    /** Replaces the items with those of the list; a null list leaves none. */
    public void setItems(ItemContainer<T> items) {
        getItems().clear();
        if (items != null) {
            for (T item : items) {
                getItems().add(item);
            }
        }
    }

    /** Selects the item with this id; an unknown or null id clears the selection. */
    public void setSelectedId(Long id) {
        for (T item : getItems()) {
            // The null check comes first so a null id is never unboxed; ids are compared by value.
            if (id != null && item.getId() == id) {
                getSelectionModel().select(item);
                return;
            }
        }
        getSelectionModel().clearSelection();
    }
}

/*
 * Combo-box choice editor that can be built from a plain collection or from an observable list of
 * choices.
 */
package com.dradara.desktop.property.choice;

import java.util.Collection;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;

import org.controlsfx.control.PropertySheet;

public final class ListChoiceEditor<T> extends ChoiceEditor<T, ComboBox<T>> {

    /**
     * The collection is copied into a new observable list, so later changes to the collection are
     * not seen by the editor.
     */
    private ListChoiceEditor(PropertySheet.Item property, Collection<? extends T> items) {
        this(property, FXCollections.observableArrayList(items));
    }

    public ListChoiceEditor(PropertySheet.Item property, ObservableList<T> items) {
        super(new ComboBox<>(), property, items);
    }
}

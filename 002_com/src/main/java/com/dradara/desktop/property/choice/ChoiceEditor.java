/*
 * Property-sheet editor that shows a property's value as the selection in a combo box built from a
 * list of choices. The combo box holds a copy of the choices, and the editor listens to the source
 * list so that any change there reloads the copy and selects the property's value again. The
 * selected item is the value the editor reports back to the property, and setValue maps a value
 * onto that selection.
 */
package com.dradara.desktop.property.choice;

import com.dradara.desktop.converter2.LocaleConverter;

import java.util.Locale;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class ChoiceEditor<T, S extends ComboBox<T>> extends AbstractPropertyEditor<T, S>
        implements ListChangeListener<T> {

    protected final static Logger logger = LoggerFactory.getLogger(ChoiceEditor.class);

    private ObservableList<T> items;

    ChoiceEditor(S editor, PropertySheet.Item property, ObservableList<T> items) {
        super(property, editor);

        // Locale properties get a converter so the combo box shows readable names instead of the
        // default toString text.
        if(property.getType().equals(Locale.class)) {
            // the property is of type Locale, so T is Locale here
            @SuppressWarnings("unchecked")
            StringConverter<T> converter = (StringConverter<T>) (StringConverter<?>) new LocaleConverter();
            editor.setConverter(converter);
        }

        // A null list becomes an empty one, so the listener below always has a list to attach to.
        this.items = items == null ? FXCollections.observableArrayList() : items;
        editor.getItems().setAll(this.items);
        this.items.addListener(this);
    }

    public void setValue(T value) {
        ComboBox<T> comboBox = getEditor();

        // A value is selected only if it is one of the current items, compared with equals.
        // Otherwise the selection is cleared, and a warning is logged only when the value is not
        // null.
        if (comboBox.getItems().contains(value)) {
            comboBox.getSelectionModel().select(value);
        } else {
            if (value != null) {
                logger.warn("Value {} not found in choices for property {}",
                        value, getProperty().getName());
            }

            comboBox.getSelectionModel().clearSelection();
        }
    }

    @Override
    protected ObservableValue<T> getObservableValue() {
        return getEditor().getSelectionModel().selectedItemProperty();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onChanged(Change<? extends T> c) {
        // The property's value is read before the selection is cleared, because the selection is
        // the editor's observed value and clearing it reports null.
        final T oldValue = (T) getProperty().getValue();

        /* Clear selection and reload items on updating */
        final ObservableList<T> items = getEditor().getItems();
        getEditor().getSelectionModel().clearSelection();
        items.setAll(this.items);

        // After the reload the old value is selected again if it is still among the items, or the
        // selection stays empty.
        setValue(oldValue);
    }

    @SuppressWarnings("unchecked")
    private void refreshItems() {
        // Does the same clear, reload and reselect sequence as onChanged, for use outside a list
        // change.
        final T oldValue = (T) getProperty().getValue();

        /* Clear selection and reload items on updating */
        final ObservableList<T> items = getEditor().getItems();
        getEditor().getSelectionModel().clearSelection();
        items.setAll(this.items);

        setValue(oldValue);
    }
}

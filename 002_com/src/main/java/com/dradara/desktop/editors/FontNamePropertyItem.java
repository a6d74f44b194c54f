/*
 * Edits the name held by a FontNameProperty with a combo box of installed font families. The item
 * gives the property's live state to its state list and uses the property's title as a fixed
 * title. Its single row reads the name with get and writes it with set on the FontNameProperty.
 * Selection changes push the new family name into the property, skipping null, and refresh copies
 * the property's name back into the box only when the two differ.
 */
package com.dradara.desktop.editors;

import com.dradara.sdk.properties.FontNameProperty;

import java.util.List;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.text.Font;

import org.cydebex.core.state.StateList;

public final class FontNamePropertyItem
        extends ValueGroupEditor {

    private final FontNameProperty nameProperty;
    private final FontNameEditorDisplay display;
    /**
     * Fixed at construction from the property's title text; no setter can replace it.
     */
    private final ReadOnlyStringProperty title;

    public FontNamePropertyItem(FontNameProperty nameProperty) {
        super();
        this.nameProperty = nameProperty;
        this.display = new FontNameEditorDisplay();
        this.title = new SimpleStringProperty(nameProperty.getTitle());
    }

    public final ReadOnlyStringProperty getTitle() {
        return this.title;
    }

    @Override
    protected final StateList createStates() {
        // The state list gets the property's live state, while the row reads and writes the
        // property itself.
        return new StateList(nameProperty.getLiveState());
    }

    @Override
    protected final ValueEditor[] createEditors() {
        return new ValueEditor[]{display};
    }

    /**
     * Шрифт, редактор простого свойства
     */
    public final class FontNameEditorDisplay
            extends ValueEditor {

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return FontNamePropertyItem.this.getTitle();
        }

        private String notifyListener() {
            return FontNamePropertyItem.this.nameProperty.get();
        }

        private void setName(String name) {
            FontNamePropertyItem.this.nameProperty.set(name);
        }

        @Override
        public final Class<?> getType() {
            return String.class;
        }

        @Override
        protected final Node createEditor() {
            // Font.getFamilies lists the font family names installed on the system, so the choices
            // depend on the machine.
            List comboList = Font.getFamilies();
            ComboBox editor;
            editor = new ComboBox();
            editor.getItems().addAll(comboList);
            // The current name is set before the listener exists, so this first value is not
            // written back.
            editor.setValue(notifyListener());
            editor.getSelectionModel().selectedItemProperty().addListener((o, oldValue, newValue) -> {
                        // A cleared selection gives null, which is ignored so the property keeps
                        // its last name.
                        if (newValue != null) {
                            setName((String) newValue);
                        }
                    }
            );
            return editor;
        }


        @Override
        public final void refresh() {
            Node editor = getEditor();
            // The instanceof test is false for a null editor or one that is not a ComboBox, and
            // refresh then does nothing.
            if (editor instanceof ComboBox) {
                ComboBox box = (ComboBox) editor;
                String value = notifyListener();
                // Skips a null name and an equal one. For example, a property holding "Arial"
                // while the box shows "Arial" leaves the box alone, so no change event runs back
                // through the listener.
                if (value != null && !value.equals(box.getValue())) {
                    box.setValue(value);
                }
            }
        }

        @Override
        protected final void setRawValue(Object value) {
            // The cast is unchecked, so a non-String value throws ClassCastException.
            setName((String) value);
        }

        @Override
        protected final Object getRawValue() {
            return notifyListener();
        }
    }

}

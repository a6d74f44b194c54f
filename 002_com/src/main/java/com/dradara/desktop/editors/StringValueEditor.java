/*
 * Edits a StringState through one StringField-based display. When the editor is built from a
 * StringProperty, it also keeps that field in step with the property. The state and the property's
 * title are taken once, at construction. StringDisplay writes typed text into the state through
 * the inherited field listener. A UI listener on the property pushes differing property values
 * into the field and mirrors the property's enabled flag onto it.
 */
package com.dradara.desktop.editors;

import com.dradara.sdk.properties.StringProperty;

import java.util.Objects;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Node;

import org.cydebex.core.state.StateList;
import org.cydebex.core.state.StringState;

public final class StringValueEditor
        extends ValueGroupEditor {

    private final StringDisplay display;
    private final StringState state;
    /**
     * Null when the editor is built from a bare StringState; then no UI listener or enabled
     * handling is installed.
     */
    private final StringProperty property;

    private ReadOnlyStringProperty title;

    /**
     * Leaves the title null until setTitle is called.
     */
    private StringValueEditor(StringState state) {
        this.state = state;
        this.property = null;

        display = new StringDisplay();
    }

    public StringValueEditor(StringProperty property) {
        this.state = property.getLiveState();
        this.property = property;

        // A snapshot: later title changes on the property are not reflected here.
        this.title = new SimpleStringProperty(property.getTitle());

        display = new StringDisplay();
    }

    public final StringState getValue() {
        return state;
    }

    public final ReadOnlyStringProperty getTitle() {
        return title;
    }

    public final void setTitle(ReadOnlyStringProperty title) {
        this.title = title;
    }

    public final StringDisplay getDisplay() {
        return display;
    }

    @Override
    protected final StateList createStates() {
        return new StateList(getValue());
    }

    @Override
    protected final ValueEditor[] createEditors() {
        return new ValueEditor[]{getDisplay()};
    }

    public class StringDisplay
            extends TextValueEditor {

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return getTitle();
        }

        private String getCurrent() {
            return getValue().get();
        }

        private void setCurrent(String val) {
            getValue().set(val);
        }

        @Override
        protected final Node createEditor() {
            var node = super.createEditor();

            if (property != null) {
                setEnabledState(node, property.isEnabled());
                // Runs on each UI notification from the property, re-syncing both the text and the
                // enabled state.
                property.addUiListener(() -> {
                    String v = getCurrent();
                    String p = property.get();
                    // Objects.equals also counts two nulls as equal. Writing only on a difference
                    // avoids re-setting the field when the state already matches, for example
                    // after this field's own edit; a written value then reaches the state through
                    // the inherited field listener.
                    if (!Objects.equals(v, p)) {
                        // value differs
                        getEditor().valueProperty().set(p);
                    }
                    setEnabledState(node, property.isEnabled());
                });
            }

            return node;
        }

        /**
         * Accepts a null node, and disables the node whenever the property reports that it is not
         * enabled.
         */
        private static void setEnabledState(Node n, boolean enabled) {
            if (n == null)
                return;

            n.setDisable(!enabled);
        }

        @Override
        protected final void setRawValue(String val) {
            getValue().set(val);
        }

        @Override
        protected final String getRawValue() {
            return getCurrent();
        }
    }
}

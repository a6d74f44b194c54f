/*
 * Puts one BooleanEditor in a group, wired to a BooleanState. Reads always come from that state.
 * Writes go through the BooleanProperty when the display was built from one, and otherwise go
 * straight to the state. The group's state list and its editor array each hold that one state and
 * that one editor, so both refer to the same value.
 */
package com.dradara.desktop.editors;

import com.dradara.sdk.properties.BooleanProperty;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;

import org.cydebex.core.state.BooleanState;
import org.cydebex.core.state.StateList;

public final class BooleanDisplay extends ValueGroupEditor {
    private final BooleanEditor editor;
    private final BooleanState value;
    private final BooleanProperty property;
    /**
     * Not final: the property constructor fills it from the property's title. The state-only
     * constructor leaves it null until setTitle is called.
     */
    private ReadOnlyStringProperty title;

    public BooleanDisplay(BooleanState value) {
        this.value = value;
        this.property = null;
        this.editor = new BooleanEditor();
    }

    /**
     * The wrapped state is the property's live state, so this display and the property see the
     * same value. The title is a copy of getTitle() taken now, so later title changes on the
     * property do not reach it.
     */
    public BooleanDisplay(BooleanProperty property) {
        this.value = property.getLiveState();
        this.property = property;
        this.title = new SimpleStringProperty(property.getTitle());
        this.editor = new BooleanEditor();
    }

    public final BooleanState getValue() {
        return value;
    }

    public final ReadOnlyStringProperty getTitle() {
        return this.title;
    }

    public final void setTitle(ReadOnlyStringProperty title) {
        this.title = title;
    }

    public final BooleanEditor getDisplay() {
        return this.editor;
    }

    @Override
    protected final StateList createStates() {
        return new StateList(getValue());
    }

    @Override
    protected final ValueEditor[] createEditors() {
        return new ValueEditor[]{ getDisplay() };
    }

    /**
     * Non-static inner class, so every read and write goes through the enclosing display's fields.
     */
    public class BooleanEditor extends BooleanValueEditor {

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return BooleanDisplay.this.getTitle();
        }

        private Boolean notifyListener() {
            return BooleanDisplay.this.getValue().get();
        }

        /**
         * Display built from a property: the write goes through property.set. Display built from a
         * state only: the state is set directly, and a null b throws NullPointerException when it
         * is unboxed.
         */
        private void applyValue(Boolean b) {
            if (BooleanDisplay.this.property != null) {
                BooleanDisplay.this.property.set(b);
            } else
                BooleanDisplay.this.getValue().set(b.booleanValue());
        }

        @Override
        public Class<?> getType() {
            return Boolean.class;
        }

        @Override
        protected final void setRawValue(Boolean value) {
            Boolean v = (Boolean) value;
            BooleanEditor.this.applyValue(v);
        }

        @Override
        protected final Boolean getRawValue() {
            return BooleanDisplay.this.getValue().get();
        }
    }
}

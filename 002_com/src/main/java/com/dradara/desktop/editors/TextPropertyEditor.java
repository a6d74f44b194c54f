/*
 * Edits the live StringState of a TextProperty through one TextValueEditor display, whose raw
 * value reads and writes that state directly. The title is copied from the property once, at
 * construction. Unlike StringValueEditor, no listener keeps the field in step with the property
 * afterwards, so outside changes reach the field through refresh.
 */
package com.dradara.desktop.editors;

import com.dradara.sdk.properties.TextProperty;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;

import org.cydebex.core.state.StateList;
import org.cydebex.core.state.StringState;

public final class TextPropertyEditor
        extends ValueGroupEditor {

    private final TextDisplay display;
    private final StringState value;
    private ReadOnlyStringProperty title;

    /**
     * Leaves the title null unless setTitle is called.
     */
    private TextPropertyEditor(StringState value) {
        this.value = value;

        display = new TextDisplay();
    }

    public TextPropertyEditor(TextProperty property) {
        // Delegates so that both constructors build the display the same way; the title is set
        // afterwards.
        this(property.getLiveState());

        this.title = new SimpleStringProperty(property.getTitle());
    }

    public final StringState getValue() {
        return value;
    }

    public final ReadOnlyStringProperty getTitle() {
        return title;
    }

    public final void setTitle(ReadOnlyStringProperty title) {
        this.title = title;
    }

    public final TextDisplay getDisplay() {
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

    public class TextDisplay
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
        protected final void setRawValue(String val) {
            String v = (String) val;
            getValue().set(v);
        }

        @Override
        protected final String getRawValue() {
            return getValue().get();
        }
    }
}

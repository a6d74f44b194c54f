/*
 * Edits one Duration state through a LongField row titled by the localized key "duration". The
 * field starts with the duration's current value, and each change to its value property is written
 * back with Duration.set. refresh and getRawValue read the same Duration again, so the item, its
 * state list and the field all share one object.
 */
package com.dradara.desktop.editors;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.scene.Node;

import org.cydebex.core.state.Duration;
import org.cydebex.core.state.StateList;

import com.dradara.desktop.controls.LongField;

public class DurationPropertyItem
        extends ValueGroupEditor {

    /**
     * Localization key for the row title, resolved through localizedProperty.
     */
    public static final String DURATION_KEY = "duration";

    private final DurationPropertyDisplay display;
    private final Duration duration;

    public DurationPropertyItem(Duration duration) {
        super();
        this.duration = duration;
        this.display = new DurationPropertyDisplay();
    }

    public Duration getValue() {
        return this.duration;
    }

    public DurationPropertyDisplay getDisplay() {
        return this.display;
    }

    @Override
    protected final ValueEditor[] createEditors() {
        return new ValueEditor[]{getDisplay()};
    }

    @Override
    protected final StateList createStates() {
        return new StateList(getValue());
    }

    public class DurationPropertyDisplay
            extends ValueEditor {

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            // Builds a new localized property on each call, unlike the items that cache their
            // titles.
            return DurationPropertyItem.this.localizedProperty(DURATION_KEY);
        }

        private Long notifyListener() {
            // Reads the current Long from the shared Duration.
            return DurationPropertyItem.this.duration.get();
        }

        private void setDuration(Long duration) {
            DurationPropertyItem.this.duration.set(duration);
        }

        @Override
        public Class<?> getType() {
            return Duration.class;
        }

        @Override
        protected final Node createEditor() {
            LongField editor = new LongField();
            // The field gets its value before the listener is added, so this first value is not
            // written back.
            editor.valueProperty().set(notifyListener());

            // Any change, including one made by refresh, writes the new Long back into the
            // Duration.
            editor.valueProperty().addListener((o, oldValue, newValue) -> {
                        setDuration(newValue);
                    }
            );

            return editor;
        }

        @Override
        public LongField getEditor() {
            return (LongField) super.getEditor();
        }

        @Override
        public final void refresh() {
            // Pushes the current Duration value into the field. Any resulting change goes through
            // the listener from createEditor back to the same Duration.
            getEditor().valueProperty().set(notifyListener());
        }

        @Override
        protected final void setRawValue(Object value) {
            // The cast is unchecked, so input that is not a Long throws ClassCastException.
            setDuration((Long) value);
        }

        @Override
        protected final Object getRawValue() {
            return notifyListener();
        }
    }

}

/*
 * Edits a ColorState through a JavaFX ColorPicker, with one editor in the group. The picker starts
 * from the state's FX color, and each change the user makes is written back to the state by a
 * value listener. refresh copies the state into the picker, so the state is the source for both
 * directions. The title is taken from the building property, or else looked up lazily under NAME.
 */
package com.dradara.desktop.editors;

import com.dradara.sdk.properties.ColorProperty;
import com.dradara.sdk.state.ColorState;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Node;
import javafx.scene.control.ColorPicker;
import javafx.scene.paint.Color;

import org.cydebex.core.state.StateList;

public final class ColorDisplay extends ValueGroupEditor {
    public static final String NAME = "color";
    private final ColorEditor editor;
    private ReadOnlyStringProperty title;
    private final ColorState value;

    /**
     * Private, so instances are made only through the ColorProperty constructor, which uses the
     * property's live state.
     */
    private ColorDisplay(ColorState value) {
        this.value = value;
        this.editor = new ColorEditor();
    }

    public ColorDisplay(ColorProperty property) {
        this(property.getLiveState());
        this.title = new SimpleStringProperty(property.getTitle());
    }

    public final void setTitleProperty(ReadOnlyStringProperty title) {
        this.title = title;
    }

    /**
     * When no title has been set, looks up the localized entry for NAME once and caches it. Later
     * calls return the cached property.
     */
    public final ReadOnlyStringProperty getTitle() {
        if (this.title == null)
            this.title = localizedProperty(NAME);
        return this.title;
    }

    public final ColorState getValue() {
        return value;
    }

    public final ColorEditor getDisplay() {
        return editor;
    }

    @Override
    protected final StateList createStates() {
        return new StateList(getValue());
    }

    @Override
    protected final ValueEditor[] createEditors() {
        return new ValueEditor[]{ getDisplay() };
    }

    public class ColorEditor extends ValueEditor {
        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return ColorDisplay.this.getTitle();
        }

        private Color notifyListener() {
            return ColorDisplay.this.getValue().getFXColor();
        }

        private void applyColor(Color c) {
            ColorDisplay.this.getValue().set(c);
        }

        @Override
        public Class<?> getType() {
            return Color.class;
        }

        /**
         * The picker is seeded before the listener is added, so the initial value is not written
         * back into the state.
         */
        @Override
        protected final Node createEditor() {
            ColorPicker picker;
            (picker = new ColorPicker()).valueProperty().set(notifyListener());
            picker.valueProperty().addListener((obs, old, val) -> applyColor(val));
            return picker;
        }

        @Override
        public ColorPicker getEditor() {
            return (ColorPicker) super.getEditor();
        }

        /**
         * If the state's color differs from the picker's, setValue fires the picker listener. That
         * listener writes the same color back to the state.
         */
        @Override
        public final void refresh() {
            getEditor().setValue(notifyListener());
        }

        /**
         * The value must be a Color; any other type throws ClassCastException in the cast.
         */
        @Override
        protected final void setRawValue(Object value) {
            applyColor((Color) value);
        }

        @Override
        protected final Object getRawValue() {
            return notifyListener();
        }
    }
}

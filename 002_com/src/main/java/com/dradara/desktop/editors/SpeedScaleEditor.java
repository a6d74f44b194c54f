/*
 * Groups a single combo-box editor over a ScaleState, whose get and set hold the chosen
 * ScaleState.Scale2. The outer class owns the state and lazily resolves localized title, tooltip
 * and value-format strings under the Speed.Scale key prefix. The inner SpeedScaleDisplay reads and
 * writes that state through the owning instance. SpeedScaleChoice lists every Scale2.VALUES entry
 * and formats each one with the translated value template. The display offers two controls: its
 * own cached combo, which writes selections straight into the state, and a separate combo wrapped
 * for a ControlsFX property sheet.
 */
package com.dradara.desktop.editors;

import com.dradara.desktop.controls.LocalizedComboBox;
import com.dradara.desktop.controls.PropertyListPane.PropertyItem;
import com.dradara.map.state.ScaleState;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;

import org.cydebex.core.state.StateList;
import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

public final class SpeedScaleEditor
        extends ValueGroupEditor {

    public static final String SPEED_SCALE_KEY = "Speed.Scale";

    public static final String TITLE_KEY = SPEED_SCALE_KEY + ".title";

    /**
     * Filled lazily from TITLE_KEY by getTitle, unless setTitle supplies a value first.
     */
    private ReadOnlyStringProperty title;

    public static final String TOOLTIP_KEY = SPEED_SCALE_KEY + ".tooltip";

    private ReadOnlyStringProperty tooltip;

    public static final String VALUE_KEY = SPEED_SCALE_KEY + ".value";

    private ReadOnlyStringProperty valueTemplate;

    private final ScaleState value;
    private final SpeedScaleDisplay typeDisplay;

    /**
     * Private, so instances are created only inside this class; the display is built here and
     * shares this instance's state.
     */
    private SpeedScaleEditor(ScaleState value) {
        this.value = value;

        typeDisplay = new SpeedScaleDisplay();
    }

    /**
     * A value passed to setTitle before the first call replaces the localized lookup; setting null
     * makes the next call look it up again.
     */
    public final ReadOnlyStringProperty getTitle() {
        if (title == null)
            title = localizedProperty(TITLE_KEY);

        return title;
    }

    public final void setTitle(ReadOnlyStringProperty title) {
        this.title = title;
    }

    /**
     * Follows the same lazy rule as getTitle, keyed by TOOLTIP_KEY; the display also uses it as
     * its tooltip.
     */
    public final ReadOnlyStringProperty getTooltip() {
        if (tooltip == null)
            tooltip = localizedProperty(TOOLTIP_KEY);

        return tooltip;
    }

    public final void setTooltip(ReadOnlyStringProperty tooltip) {
        this.tooltip = tooltip;
    }

    /**
     * Resolved lazily and cached, with no setter. SpeedScaleChoice formats its cells with
     * translate(VALUE_KEY), not with this property.
     */
    public final ReadOnlyStringProperty getValueTemplate() {
        if (valueTemplate == null) {
            valueTemplate = localizedProperty(VALUE_KEY);
        }

        return valueTemplate;
    }

    public final ScaleState getValue() {
        return value;
    }

    public final SpeedScaleDisplay getTypeDisplay() {
        return typeDisplay;
    }

    @Override
    protected final StateList createStates() {
        // The group's state list holds only the ScaleState edited here.
        return new StateList(getValue());
    }

    @Override
    protected final ValueEditor[] createEditors() {
        return new ValueEditor[]{getTypeDisplay()};
    }

    /**
     * Static, so a combo can be built without an editor instance. The format string is fetched
     * once at construction, so existing combos keep the text they were built with.
     */
    public static class SpeedScaleChoice
            extends LocalizedComboBox<ScaleState.Scale2> {

        public SpeedScaleChoice() {
            super();
            setItems(FXCollections.observableArrayList(ScaleState.Scale2.VALUES));

            // Captured once and shared by the list cells and the button cell; each cell shows
            // String.format(s, item.getValue()).
            var s = translate(VALUE_KEY);
            setCellFactory(lv -> new ListCell<ScaleState.Scale2>() {
                private void refreshText(ScaleState.Scale2 item, boolean empty) {
                    // ListCell.updateItem is called first, as JavaFX cells require. Empty or null
                    // items get empty text, so a reused cell never keeps stale text.
                    super.updateItem(item, empty);
                    if (empty || item == null)
                        setText("");
                    else
                        setText(String.format(s, item.getValue()));
                }

                @Override
                protected final void updateItem(ScaleState.Scale2 item, boolean empty) {
                    refreshText(item, empty);
                }
            });
            // The button cell repeats the list-cell logic, so the closed combo shows the same
            // formatted text.
            setButtonCell(new ListCell<ScaleState.Scale2>() {
                private void refreshText(ScaleState.Scale2 item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null)
                        setText("");
                    else
                        setText(String.format(s, item.getValue()));
                }

                @Override
                protected final void updateItem(ScaleState.Scale2 item, boolean empty) {
                    refreshText(item, empty);
                }
            });

            // Defaults to the first scale; SpeedScaleDisplay then reselects the current state
            // value.
            getSelectionModel().select(0);
        }
    }

    /**
     * An inner class, so it reaches the owning editor's state, title and tooltip through
     * SpeedScaleEditor.this.
     */
    public class SpeedScaleDisplay
            extends ValueEditor {

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return getTitle();
        }

        @Override
        protected final ReadOnlyStringProperty createTooltip() {
            return getTooltip();
        }

        /**
         * Reads straight from the ScaleState on each call; the display caches nothing.
         */
        private ScaleState.Scale2 getCurrent() {
            return SpeedScaleEditor.this.getValue().get();
        }

        private void setCurrent(ScaleState.Scale2 c1) {
            SpeedScaleEditor.this.getValue().set(c1);
        }

        @Override
        public Class<?> getType() {
            return ScaleState.class;
        }

        @Override
        protected final Node createEditor() {
            var ch = new SpeedScaleChoice();
            // The current value is selected before the listener is added, so creating the combo
            // does not write back to the state.
            ch.getSelectionModel().select(SpeedScaleEditor.this.getValue().get());
            // Each later selection change is written into the state as it happens.
            ch.getSelectionModel().selectedItemProperty().addListener(
                    (observable, oldValue, newValue) -> setCurrent(newValue)
            );
            return ch;
        }

        @Override
        public SpeedScaleChoice getEditor() {
            return (SpeedScaleChoice) super.getEditor();
        }

        @Override
        public final void refresh() {
            // Reselecting fires the listener from createEditor, which writes the same value back
            // to the state.
            getEditor().getSelectionModel().select(SpeedScaleEditor.this.getValue().get());
        }

        @Override
        public final PropertyEditor<?> createPropertyEditor(PropertyItem item) {
            // A fresh combo, separate from the one cached by getEditor, so the property sheet and
            // the direct editor never share a control. No listener is added here; ControlsFX's
            // AbstractPropertyEditor reports the selection through getObservableValue.
            SpeedScaleChoice zoomChoice = new SpeedScaleChoice();
            zoomChoice.getSelectionModel().select(SpeedScaleEditor.this.getValue().get());
            return new AbstractPropertyEditor<ScaleState.Scale2, ComboBox<ScaleState.Scale2>>(item, zoomChoice) {
                @Override
                protected final ObservableValue<ScaleState.Scale2> getObservableValue() {
                    return getEditor().getSelectionModel().selectedItemProperty();
                }

                @Override
                public final void setValue(ScaleState.Scale2 value) {
                    // The property sheet pushes values in through this method; it only moves the
                    // selection.
                    getEditor().getSelectionModel().select(value);
                }
            };
        }

        @Override
        protected final void setRawValue(Object val) {
            // The raw value must be a ScaleState.Scale2, or the cast throws.
            setCurrent((ScaleState.Scale2) val);
        }

        @Override
        protected final Object getRawValue() {
            return getCurrent();
        }
    }
}

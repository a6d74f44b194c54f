/*
 * Edits a playback speed kept in a DoubleState through a Spinner. The inner editor shows the
 * state's value, or 1.0 when it is null, and writes each non-null spinner value back to the state.
 * A second spinner with the same settings can be wrapped as a ControlsFX property editor for
 * PropertyListPane. That one reports its value through the spinner's value property instead of
 * writing the state itself.
 */
package com.dradara.desktop.editors;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

import org.cydebex.core.state.DoubleState;
import org.cydebex.core.state.StateList;
import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

import com.dradara.desktop.controls.PropertyListPane;

public final class SpeedEditor extends ValueGroupEditor {

    public static final String SPEED_KEY = "player.speed";

    /**
     * Localized lazily from SPEED_KEY on the first getTitle call and kept afterwards.
     */
    private ReadOnlyStringProperty title;

    private final DoubleState speedState;
    private final SpeedValueEditor speedEditor;

    public SpeedEditor(DoubleState speedState) {
        this.speedState = speedState;
        speedEditor = new SpeedValueEditor();
    }

    public final ReadOnlyStringProperty getTitle() {
        if (title == null) {
            title = localizedProperty(SPEED_KEY);
        }
        return title;
    }

    @Override
    protected final StateList createStates() {
        return new StateList(speedState);
    }

    @Override
    protected final ValueEditor[] createEditors() {
        return new ValueEditor[]{
                speedEditor
        };
    }

    public final class SpeedValueEditor extends ValueEditor {

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return SpeedEditor.this.getTitle();
        }

        private Double notifyListener() {
            // Example: an unset state reads as 1.0, which then becomes the spinner's starting
            // value.
            Double speed = speedState.get();
            if (speed == null) {
                speed = 1.0;
            }
            return speed;
        }

        private void setSpeed(Double speed) {
            speedState.set(speed);
        }

        @Override
        public final Class<?> getType() {
            return DoubleState.class;
        }

        @Override
        protected final Node createEditor() {
            // The range runs from 0.1 up to Double.MAX_VALUE in steps of 0.1, so one step up from
            // 1.0 gives 1.1; the start value comes from the state, or 1.0 when it is unset.
            Spinner<Double> spinner = new Spinner(new SpinnerValueFactory.DoubleSpinnerValueFactory(0.1, Double.MAX_VALUE, notifyListener(), 0.1));
            spinner.setEditable(true);
            spinner.setPrefWidth(90);
            spinner.valueProperty().addListener((o, oldVal, newVal) -> {
                // Null values are skipped, so the spinner never clears the state.
                if (newVal != null) {
                    setSpeed(newVal);
                }
            });

            return spinner;
        }

        @Override
        public final PropertyEditor<?> createPropertyEditor(PropertyListPane.PropertyItem propertyItem) {
            Spinner<Double> spinner = new Spinner(new SpinnerValueFactory.DoubleSpinnerValueFactory(0.1, Double.MAX_VALUE, notifyListener(), 0.1));
            spinner.setEditable(true);
            spinner.setPrefWidth(90);

            return new AbstractPropertyEditor<Double, Spinner<Double>>(propertyItem, spinner) {
                @Override
                protected ObservableValue<Double> getObservableValue() {
                    return getEditor().valueProperty();
                }

                @Override
                public void setValue(Double value) {
                    // A null value resets the spinner to 1, matching the default used when the
                    // state is empty.
                    getEditor().getValueFactory().setValue(value == null ? 1 : value);
                }
            };
        }

        @Override
        protected final void setRawValue(Object value) {
            // Accepts Double values only; other types fail the cast.
            setSpeed((Double) value);
        }

        @Override
        protected final Object getRawValue() {
            return notifyListener();
        }
    }
}

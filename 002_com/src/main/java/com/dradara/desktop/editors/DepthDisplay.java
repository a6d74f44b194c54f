/*
 * Shows a ScaledDouble as one integer editor titled by the localized entry for NAME. Reads cast
 * the double from get() down to int, and writes pass the int back to set.
 */
package com.dradara.desktop.editors;

import com.dradara.devicestate.ScaledDouble;

import javafx.beans.property.ReadOnlyStringProperty;

import org.cydebex.core.state.StateList;

public final class DepthDisplay extends ValueGroupEditor {
    public static final String NAME = "depth";
    private final DepthEditor display;
    private final ScaledDouble value;

    private DepthDisplay(ScaledDouble value) {
        this.value = value;
        this.display = new DepthEditor();
    }

    public final ScaledDouble getValue() {
        return value;
    }

    public final DepthEditor getDisplay() {
        return this.display;
    }

    @Override
    protected final StateList createStates() {
        return new StateList(getValue());
    }

    @Override
    protected final ValueEditor[] createEditors() {
        return new ValueEditor[]{ getDisplay() };
    }

    public class DepthEditor extends IntegerValueEditor {
        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return DepthDisplay.this.localizedProperty(NAME);
        }

        /**
         * The int cast truncates toward zero: 2.9 reads as 2 and -2.9 as -2.
         */
        private Integer notifyListener() {
            return (int) DepthDisplay.this.getValue().get();
        }

        /**
         * A null value throws NullPointerException at intValue().
         */
        private void applyValue(Integer v) {
            DepthDisplay.this.getValue().set(v.intValue());
        }

        @Override
        public Class<?> getType() {
            return Integer.class;
        }

        @Override
        protected final void setRawValue(Integer value) {
            // Delegates to applyValue.
            Integer v = (Integer) value;
            DepthEditor.this.applyValue(v);
        }

        @Override
        protected final Integer getRawValue() {
            return (int) DepthDisplay.this.getValue().get();
        }
    }
}

/*
 * Edits the live DoubleState of a DoubleProperty through one DoubleValueEditor row, titled with
 * the property's own title text. The group's state list and the display share that DoubleState:
 * the display reads with get and writes with set directly on it.
 */
package com.dradara.desktop.editors;

import com.dradara.sdk.properties.DoubleProperty;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;

import org.cydebex.core.state.DoubleState;
import org.cydebex.core.state.StateList;

public final class DoublePropertyItem
        extends ValueGroupEditor {

    private final DoublePropertyDisplay display;
    private final DoubleState state;
    private ReadOnlyStringProperty title;

    /**
     * Leaves title null; only the public constructor fills it in.
     */
    private DoublePropertyItem(DoubleState state) {
        super();
        this.state = state;
        this.display = new DoublePropertyDisplay();
    }

    public DoublePropertyItem(DoubleProperty property) {
        this(property.getLiveState());
        // The title is a fixed SimpleStringProperty holding the property's title at construction
        // time, not a localized key lookup.
        this.title = new SimpleStringProperty(property.getTitle());
    }

    public final DoubleState getValue() {
        return this.state;
    }

    public final ReadOnlyStringProperty getTitle() {
        return title;
    }

    public final void setTitle(ReadOnlyStringProperty title) {
        this.title = title;
    }

    public final DoublePropertyDisplay getDisplay() {
        return this.display;
    }

    @Override
    protected final StateList createStates() {
        return new StateList(getValue());
    }

    @Override
    protected final ValueEditor[] createEditors() {
        return new ValueEditor[]{getDisplay()};
    }

    public class DoublePropertyDisplay
            extends DoubleValueEditor {

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return DoublePropertyItem.this.getTitle();
        }

        /**
         * Returns the current value straight from the shared state.
         */
        private Double notifyListener() {
            return DoublePropertyItem.this.getValue().get();
        }

        private void setValue(Double value) {
            DoublePropertyItem.this.getValue().set(value);
        }

        @Override
        public Class<?> getType() {
            return Double.class;
        }

        @Override
        protected final void setRawValue(Double value) {
            // Writes straight into the shared state; a null value is passed to set unchanged.
            Double dValue = (Double) value;
            DoublePropertyItem.this.getValue().set(dValue);
        }

        @Override
        protected final Double getRawValue() {
            // Reads the live state on every call, so the result reflects changes made elsewhere.
            return DoublePropertyItem.this.getValue().get();
        }
    }
}

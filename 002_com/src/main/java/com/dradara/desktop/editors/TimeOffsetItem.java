/*
 * Edits a TimeOffset as a Long through a LongSpinner. The display seeds the spinner from the
 * stored offset, and a change listener writes each new spinner value back with set; refresh pushes
 * the stored value into the spinner again. The outer item owns the offset, gives it to the base
 * class as its only state and lists the display as its only editor.
 */
package com.dradara.desktop.editors;

import com.dradara.devicestate.TimeOffset;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;

import com.dradara.desktop.controls.LongSpinner;

import org.cydebex.core.state.StateList;

public final class TimeOffsetItem extends ValueGroupEditor {

    public static final String TIME_OFFSET_NAME = "timeOffset";

    private final TimeOffset offset;

    private TimeOffsetItem(TimeOffset value) {
        this.offset = value;
        this.display = new TimeOffsetDisplay();
    }

    public final TimeOffset getValue() {
        return offset;
    }

    private final TimeOffsetDisplay display;

    public final TimeOffsetDisplay getDisplay() {
        return display;
    }

    @Override
    protected final ValueEditor[] createEditors() {
        return new ValueEditor[]{
                getDisplay()
        };
    }

    public class TimeOffsetDisplay extends ValueEditor {

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return TimeOffsetItem.this.localizedProperty(TIME_OFFSET_NAME);
        }

        private Long notifyListener() {
            return offset.get();
        }

        protected final void setOffset(Long value) {
            offset.set(value);
        }

        @Override
        public Class<?> getType() {
            return TimeOffset.class;
        }

        @Override
        protected final void setRawValue(Object value) {
            // The cast requires a Long or null; any other type throws ClassCastException.
            setOffset((Long) value);
        }

        @Override
        protected final Object getRawValue() {
            return notifyListener();
        }

        @Override
        protected final Node createEditor() {
            LongSpinner spinner = new LongSpinner();
            spinner.valueProperty().set(notifyListener());
            // JavaFX fires this only when the value differs, so refresh writing the same number
            // does not write it back again.
            spinner.valueProperty().addListener(new ChangeListener<Long>() {
                private void applyOffset(Long newValue) {
                    setOffset(newValue);
                }

                @Override
                public void changed(ObservableValue<? extends Long> observable, Long oldValue, Long newValue) {
                    setOffset(newValue);
                }
            });
            return spinner;
        }

        @Override
        public LongSpinner getEditor() {
            return (LongSpinner) super.getEditor();
        }

        @Override
        public final void refresh() {
            // Setting a different value here fires the listener above, which stores the value just
            // read from the offset.
            getEditor().valueProperty().set(notifyListener());
        }
    }

    @Override
    protected final StateList createStates() {
        return new StateList(getValue());
    }

}

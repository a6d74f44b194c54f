/*
 * Edits a Transparency state with a slider from MIN_VALUE to MAX_VALUE. Each slider change is
 * rounded to a whole number, written back to the slider and stored in the state. refresh copies
 * the state back into the slider. The title and tooltip are looked up lazily from TITLE_KEY and
 * TOOLTIP_KEY unless set explicitly.
 */
package com.dradara.desktop.editors;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.scene.Node;
import javafx.scene.control.Slider;

import org.cydebex.core.state.StateList;
import org.cydebex.core.state.Transparency;

public class TransparencyDisplay extends ValueGroupEditor {
    public static final int MIN_VALUE = 0;
    public static final int MAX_VALUE = 100;
    public static final String NAME = "Transparency";
    public static final String TITLE_KEY = "Transparency.title";

    private ReadOnlyStringProperty title;
    public static final String TOOLTIP_KEY = "Transparency.tooltip";

    private ReadOnlyStringProperty tooltip;
    private final SliderEditor display;
    private final Transparency value;

    public TransparencyDisplay(Transparency value) {
        this.value = value;
        this.display = new SliderEditor();
    }

    public Transparency getValue() {
        return value;
    }

    /**
     * Looked up once and cached. setTitle(null) makes the next call look it up again.
     */
    public ReadOnlyStringProperty getTitle() {
        if (title == null)
            title = localizedProperty(TITLE_KEY);
        return title;
    }

    public void setTitle(ReadOnlyStringProperty title) {
        this.title = title;
    }

    /**
     * Same lazy, cached lookup as getTitle, but keyed by TOOLTIP_KEY.
     */
    public ReadOnlyStringProperty getTooltip() {
        if (tooltip == null)
            tooltip = localizedProperty(TOOLTIP_KEY);
        return tooltip;
    }

    public void setTooltip(ReadOnlyStringProperty tooltip) {
        this.tooltip = tooltip;
    }

    public SliderEditor getDisplay() {
        return display;
    }

    @Override
    protected final StateList createStates() {
        return new StateList(getValue());
    }

    @Override
    protected final ValueEditor[] createEditors() {
        return new ValueEditor[]{ getDisplay() };
    }

    public class SliderEditor extends ValueEditor {

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return TransparencyDisplay.this.getTitle();
        }

        @Override
        protected final ReadOnlyStringProperty createTooltip() {
            return TransparencyDisplay.this.getTooltip();
        }

        /**
         * Widens the state's value to a Double for the slider.
         */
        private Double notifyListener() {
            return (double) TransparencyDisplay.this.getValue().get();
        }

        /**
         * Math.round rounds half up, so 42.5 stores 43 and 42.4 stores 42.
         */
        private void applyValue(Double arg) {
            TransparencyDisplay.this.getValue().set((int) Math.round(arg));
        }

        @Override
        public Class<?> getType() {
            return Integer.class;
        }

        @Override
        protected final Node createEditor() {
            // The constructor already takes the state's value, so the slider starts in sync before
            // any listener exists.
            Slider slider = new Slider(
                    MIN_VALUE,
                    MAX_VALUE,
                    TransparencyDisplay.this.getValue().get()
            );
            slider.setPrefHeight(30);
            slider.setBlockIncrement(1);
            slider.setMajorTickUnit(1);
            slider.setMinorTickCount(0);
            slider.setSnapToTicks(true);
            slider.setShowTickLabels(false);
            slider.valueProperty().addListener((obs, old, val) -> {
                // Example: a drag to 37.6 snaps to 38. adjustValue(38) changes the value, which
                // re-enters this listener with 38 and stores 38. The outer call then stores 38
                // again. A null value is treated as 0.
                double snapped = Math.round(val == null ? 0.0 : val.doubleValue());
                slider.adjustValue(snapped);
                applyValue(snapped);
            });
            // This usually matches the value from the constructor and fires nothing. If it
            // differs, the listener rounds it and writes it back.
            slider.setValue(notifyListener());
            return slider;
        }

        @Override
        public final void refresh() {
            final Node n;
            // Does nothing unless the editor node is a Slider.
            if ((n = getEditor()) instanceof Slider sl)
                sl.setValue(notifyListener());
        }

        /**
         * The cast requires a Double; any other type throws ClassCastException.
         */
        @Override
        protected final void setRawValue(Object value) {
            applyValue((Double) value);
        }

        @Override
        protected final Object getRawValue() {
            return notifyListener();
        }
    }
}

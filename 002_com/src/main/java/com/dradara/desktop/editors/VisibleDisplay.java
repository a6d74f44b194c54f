/*
 * Edits a Visible state with one boolean editor. Reads come from get() and writes go straight to
 * set. The title and tooltip are looked up lazily from TITLE_KEY and TOOLTIP_KEY unless set
 * explicitly.
 */
package com.dradara.desktop.editors;

import javafx.beans.property.ReadOnlyStringProperty;

import org.cydebex.core.state.StateList;
import org.cydebex.core.state.Visible;

public class VisibleDisplay extends ValueGroupEditor {
    public static final String NAME = "Visible";
    public static final String TITLE_KEY = "Visible.title";
    private ReadOnlyStringProperty title;
    public static final String TOOLTIP_KEY = "Visible.tooltip";
    private ReadOnlyStringProperty tooltip;
    private final VisibleEditor display;
    private final Visible value;
    /**
     * The editor is created here with the display, so getDisplay() and createEditors() return the
     * same instance.
     */
    public VisibleDisplay(Visible value) {
        this.value = value;
        this.display = new VisibleEditor();
    }
    public Visible getValue() {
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
    public VisibleEditor getDisplay() {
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
    /**
     * Non-static inner class, so its reads and writes go to the enclosing display's Visible state.
     */
    public class VisibleEditor extends BooleanValueEditor {
        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return VisibleDisplay.this.getTitle();
        }
        @Override
        protected final ReadOnlyStringProperty createTooltip() {
            return VisibleDisplay.this.getTooltip();
        }
        private Boolean notifyListener() {
            return VisibleDisplay.this.getValue().get();
        }
        private void applyValue(Boolean v) {
            VisibleDisplay.this.getValue().set(v);
        }
        @Override
        public Class<?> getType() {
            return Boolean.class;
        }
        /**
         * Writes straight to the state, which has the same effect as applyValue.
         */
        @Override
        protected final void setRawValue(Boolean value) {
            Boolean v = (Boolean) value;
            VisibleDisplay.this.getValue().set(v);
        }
        @Override
        protected final Boolean getRawValue() {
            return VisibleDisplay.this.getValue().get();
        }
    }
}

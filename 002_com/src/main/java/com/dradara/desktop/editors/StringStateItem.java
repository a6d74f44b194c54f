/*
 * Edits a single StringState through one text editor, the inner StringStateDisplay, which reads
 * the state with get and writes each edit back with set. The outer item owns the state and hands
 * it to the base class as its only state in createStates, while createEditors offers the one
 * display. Title and tooltip are localized properties built on first request unless a caller has
 * set one first. The display asks the outer item for both when it needs its own title and tooltip.
 */
package com.dradara.desktop.editors;

import javafx.beans.property.ReadOnlyStringProperty;

import org.cydebex.core.state.StateList;
import org.cydebex.core.state.StringState;

public final class StringStateItem extends ValueGroupEditor {

    public static final String TYPE_NAME = "Title";

    public static final String TITLE_KEY = "Title.title";
    /**
     * Null until the first getTitle call or until setTitle replaces it.
     */
    private ReadOnlyStringProperty titleProperty;

    public static final String TOOLTIP_KEY = "Title.tooltip";
    private ReadOnlyStringProperty tooltipProperty;

    private final StringState state;

    private StringStateItem(StringState value) {
        this.state = value;
        this.display = new StringStateDisplay();
    }

    public final StringState getValue() {
        return state;
    }

    private final StringStateDisplay display;

    public final StringStateDisplay getDisplay() {
        return display;
    }

    public final ReadOnlyStringProperty getTitle() {
        // Lazy: the localized lookup runs once, and a property passed to setTitle before the first
        // call means the lookup never runs.
        if (titleProperty == null) {
            titleProperty = localizedProperty(TITLE_KEY);
        }
        return titleProperty;
    }

    public final void setTitle(ReadOnlyStringProperty titleProperty) {
        this.titleProperty = titleProperty;
    }

    public final ReadOnlyStringProperty getTooltip() {
        if (tooltipProperty == null) {
            tooltipProperty = localizedProperty(TITLE_KEY);
        }
        return tooltipProperty;
    }

    public final void setTooltip(ReadOnlyStringProperty tooltipProperty) {
        this.tooltipProperty = tooltipProperty;
    }

    @Override
    protected final StateList createStates() {
        return new StateList(getValue());
    }

    @Override
    protected final ValueEditor[] createEditors() {
        return new ValueEditor[]{
                getDisplay()
        };
    }

    /**
     * Inner class, so it reaches the outer item's state and labels without fields of its own.
     */
    public class StringStateDisplay extends TextValueEditor {

        @Override
        protected final void setRawValue(String value) {
            String title = value;
            StringStateItem.this.getValue().set(title);
        }

        @Override
        protected final String getRawValue() {
            return notifyListener();
        }

        private String notifyListener() {
            return StringStateItem.this.getValue().get();
        }

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return StringStateItem.this.getTitle();
        }

        @Override
        protected final ReadOnlyStringProperty createTooltip() {
            return StringStateItem.this.getTooltip();
        }

        private void setText(String newValue) {
            StringStateItem.this.getValue().set(newValue);
        }

    }

}

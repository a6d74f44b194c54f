/*
 * Groups the value editors of one option set with the states they edit; subclasses create both
 * lazily, and the results are cached. Every editor's visibility is bound to the group's single
 * visible property, so hiding the group hides all its editors.
 */
package com.dradara.desktop.editors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateList;

public abstract class ValueGroupEditor
        extends OptionGroup {

    private StateList states;
    private ValueEditor[] values;

    /**
     * The default is an empty state list, for groups that have no states.
     */
    protected StateList createStates() {
        return new StateList(new State[0]);
    }

    private final BooleanProperty visible = new SimpleBooleanProperty(true);

    public StateList getStates() {
        if (states != null)
            return states;

        return states = createStates();
    }

    public BooleanProperty visibleProperty() {
        return visible;
    }

    protected abstract ValueEditor[] createEditors();

    public ValueEditor[] getValues() {
        if (values != null)
            return values;

        values = createEditors();
        for (ValueEditor e : values) {
            // Once bound, an editor's visibility cannot be set directly, because JavaFX rejects
            // sets on bound properties; change the group's property instead.
            e.visibleProperty().bind(visible);
        }

        return values;
    }

    private void refreshValues() {
        for (ValueEditor e : getValues()) {
            // refreshValue only re-syncs each editor's valueProperty, while refresh below also
            // updates the controls.
            e.refreshValue();
        }
    }

    public static ValueEditor[] concat(ValueEditor[]... entries) {
        // Sums the lengths first, then copies each array at a running offset: arrays of 2 and 3
        // give 5 entries, with the second copied starting at index 2.
        int c = 0;
        for (ValueEditor[] es : entries) {
            c += es.length;
        }

        ValueEditor[] result = new ValueEditor[c];
        int n = 0;
        for (ValueEditor[] es : entries) {
            System.arraycopy(es, 0, result, n, es.length);
            n += es.length;
        }

        return result;
    }

    private void refreshEditors() {
        for (ValueEditor e : getValues()) {
            e.refresh();
        }
    }
}

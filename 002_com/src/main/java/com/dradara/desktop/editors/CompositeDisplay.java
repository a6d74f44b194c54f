/*
 * Collects the displays built for a composite property's children and flattens their editors into
 * one array. The child displays are created once in the constructor by IndicatorField.createField.
 * The group's state list holds only the composite's own raw live state.
 */
package com.dradara.desktop.editors;

import com.dradara.desktop.editor.field.figure.IndicatorField;
import com.dradara.sdk.properties.CompositeProperty;
import com.dradara.sdk.properties.DisplayConfig;
import com.dradara.sdk.properties.IProperty;
import com.dradara.sdk.properties.Property;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;

import org.cydebex.core.state.StateList;

public final class CompositeDisplay extends ValueGroupEditor implements Titled {
    private final CompositeProperty<?> composite;
    private final List<ValueGroupEditor> childDisplays;
    private final ReadOnlyStringProperty title;

    /**
     * If defineChildren() returns null, there are no children. Null entries are skipped, and so
     * are children for which createField returns null, so childDisplays can be shorter than the
     * children array.
     */
    public CompositeDisplay(CompositeProperty<?> composite, DisplayConfig config) {
        this.composite = composite;
        this.title = new SimpleStringProperty(((IProperty) composite).getTitle());
        this.childDisplays = new ArrayList<>();
        Property[] children;
        if ((children = composite.defineChildren()) != null) {
            for (Property<?> c : children) {
                if (c == null) continue;
                ValueGroupEditor d = IndicatorField.createField(c, config);
                if (d != null) childDisplays.add(d);
            }
        }
    }

    @Override
    public final ReadOnlyStringProperty getTitle() {
        return this.title;
    }

    public final CompositeProperty<?> getComposite() {
        return this.composite;
    }

    /**
     * Returns the list itself rather than a copy, so changes made by the caller affect this
     * display.
     */
    public final List<ValueGroupEditor> getChildDisplays() {
        return this.childDisplays;
    }

    @Override
    protected final StateList createStates() {
        return new StateList(composite.getLiveStateRaw());
    }

    /**
     * Editors come in child order, and each child's getValues() order is kept. Children that
     * contribute no editors add nothing.
     */
    @Override
    protected final ValueEditor[] createEditors() {
        List<ValueEditor> list = new ArrayList<>();
        for (ValueGroupEditor d : childDisplays) {
            for (ValueEditor<?> ve : d.getValues()) list.add(ve);
        }
        return list.toArray(new ValueEditor[0]);
    }
}

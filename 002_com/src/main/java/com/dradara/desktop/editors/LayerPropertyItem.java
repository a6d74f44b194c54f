/*
 * Groups one Mixel layer under a single row titled by the localized key "Folder.Source". The item
 * passes the Mixel to its state list and exposes it through getValue and through the row's
 * getLayer. The row's raw value is handled as a Source.
 */
package com.dradara.desktop.editors;

import javafx.beans.property.ReadOnlyStringProperty;

import org.cydebex.core.state.StateList;

import com.dradara.layer.Mixel;
import com.dradara.project.model.Source;

public class LayerPropertyItem extends ValueGroupEditor {

    public static final String FOLDER_SOURCE_KEY = "Folder.Source";

    private final LayerPropertyDisplay display;
    private final Mixel layer;

    /**
     * The constructor is private, so instances can only be created from inside this class.
     */
    private LayerPropertyItem(Mixel layer) {
        super();
        this.layer = layer;
        this.display = new LayerPropertyDisplay();
    }

    public Mixel getValue() {
        return this.layer;
    }

    public LayerPropertyDisplay getDisplay() {
        return this.display;
    }

    @Override
    protected final ValueEditor[] createEditors() {
        return new ValueEditor[]{getDisplay()};
    }

    @Override
    protected final StateList createStates() {
        // The state list holds the layer itself.
        return new StateList(getValue());
    }

    public class LayerPropertyDisplay
            extends ValueEditor {

        public Mixel getLayer() {
            // Returns the same Mixel the enclosing item holds.
            return LayerPropertyItem.this.layer;
        }

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            // Builds a new localized property on each call, without caching.
            return LayerPropertyItem.this.localizedProperty(FOLDER_SOURCE_KEY);
        }

        private Source notifyListener() {
            return null;
        }

        private void setSource(Source source) {
        }

        @Override
        public Class<?> getType() {
            return LayerPropertyItem.class;
        }

        @Override
        protected final void setRawValue(Object value) {
            // The cast to Source is unchecked, so any other type throws ClassCastException.
            setSource((Source) value);
        }

        @Override
        protected final Object getRawValue() {
            return notifyListener();
        }

    }

}

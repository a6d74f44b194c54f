/*
 * Base for editors that link one model value to a JavaFX control and an optional property-sheet
 * editor. Subclasses supply getRawValue and setRawValue against their model, and usually
 * createEditor and createTitle. The base caches the title, tooltip, control and property editor on
 * first request. valueProperty is a separate observable copy of the raw value, created on demand;
 * its changes are pushed back through setRawValue, and refreshValue re-syncs it from the model.
 * Groups bind visibleProperty to their own visibility.
 */
package com.dradara.desktop.editors;

import com.dradara.desktop.controls.PropertyListPane.PropertyItem;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableValue;
import javafx.scene.Node;

import org.cydebex.core.utils.ObjectUtils;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * Редактор значения
 *
 * @param <T> Тип значения
 */
public abstract class ValueEditor<T> {

    private boolean readOnly = false;

    private ReadOnlyStringProperty titleProp;
    private ReadOnlyStringProperty tooltipProp;

    private ObservableValue<T> valueProp;

    private EditListener listener;

    private final BooleanProperty visibleProp = new SimpleBooleanProperty(true);
    /**
     * A single shared instance, so refreshValue can detach and reattach exactly the listener that
     * valueProperty installed.
     */
    private final ChangeListener<T> changeListener = (observable, oldValue, newValue) -> setRawValue(newValue);

    public final boolean isReadOnly() {
        return this.readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setListener(EditListener listener) {
        this.listener = listener;
    }

    private void notifyListener() {
        if (this.listener != null) {
            EditListener listener = this.listener;
        }
    }

    public BooleanProperty visibleProperty() {
        return visibleProp;
    }


    protected abstract ReadOnlyStringProperty createTitle();

    public ReadOnlyStringProperty titleProperty() {
        // A null result is not cached, so createTitle runs again on the next call.
        if (titleProp == null)
            return titleProp = createTitle();

        return titleProp;
    }

    /**
     * Falls back to the title, so an editor without its own tooltip shows its title instead.
     */
    protected ReadOnlyStringProperty createTooltip() {
        return titleProperty();
    }

    public ReadOnlyStringProperty tooltipProperty() {
        // Cached like the title; a null from createTooltip is retried on the next call.
        if (tooltipProp != null)
            return tooltipProp;

        return tooltipProp = createTooltip();
    }


    protected abstract T getRawValue();

    protected abstract void setRawValue(T value);


    public final ObservableValue<T> valueProperty() {
        if (valueProp != null) {
            return valueProp;
        }

        // The property is seeded from the model before the listener is attached, so this first
        // value is not written back.
        valueProp = new SimpleObjectProperty<>();
        ((WritableValue<T>) valueProp).setValue(getRawValue());
        valueProp.addListener(changeListener);

        return valueProp;
    }

    public T get() {
        return valueProperty().getValue();
    }

    public void set(T value) {
        // Values that ObjectUtils.equal judges equal leave both the model and the property
        // untouched.
        if (ObjectUtils.equal(value, valueProperty().getValue())) {
            return;
        }

        // setRawValue runs here and again through changeListener when the property below changes,
        // so implementations must tolerate receiving the same value twice.
        setRawValue(value);
        ((WritableValue<T>) valueProperty()).setValue(value);
    }

    /**
     * Does nothing until valueProperty has been called.
     */
    public final void refreshValue() {
        if (!(valueProp instanceof WritableValue)) {
            return;
        }

        WritableValue<T> v = (WritableValue) valueProp;

        // Required for preventing change loops
        valueProp.removeListener(changeListener);
        // Copies the model's current value into the property while the write-back listener is
        // detached.
        v.setValue(getRawValue());
        valueProp.addListener(changeListener);
    }

    /**
     * The base reports no type; subclasses that need one override this.
     */
    public Class<?> getType() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * By default there is no property-sheet editor; SpeedScaleDisplay overrides this.
     */
    public PropertyEditor<?> createPropertyEditor(PropertyItem item) {
        return null;
    }

    protected Node createEditor() {
        return null;
    }

    private Node editor;

    /**
     * Created once, lazily. Subclasses cast the result in covariant overrides, so createEditor
     * must return their matching control type. A null from createEditor is not cached and is
     * retried.
     */
    public Node getEditor() {
        if (editor == null) {
            editor = createEditor();
        }

        return editor;
    }

    public PropertyEditor<?> getPropertyEditor() {
        if (propertyEditor == null) {
            final Node node = getEditor();
            // Wraps the cached control: getValue reads the model each time, while setValue ignores
            // pushed values, so edits flow only through the control's own listeners. Without a
            // control the result stays null and is rebuilt on a later call.
            propertyEditor = (node == null) ? null : new PropertyEditor<Object>() {
                @Override
                public final Node getEditor() {
                    return node;
                }

                @Override
                public final Object getValue() {
                    return getRawValue();
                }

                @Override
                public final void setValue(Object value) {
                    // intentionally does nothing
                }
            };
        }
        return propertyEditor;
    }

    /**
     * Subclasses override this to push the model value into their control; the default only
     * re-syncs valueProperty.
     */
    public void refresh() {
        refreshValue();
    }

    private PropertyEditor<Object> makeEditor() {
        final Node node = getEditor();
        if (node == null) {
            return null;
        }

        return new PropertyEditor<Object>() {
            @Override
            public final Node getEditor() {
                return node;
            }

            @Override
            public final Object getValue() {
                return getRawValue();
            }

            @Override
            public final void setValue(Object value) {
                // intentionally does nothing
            }
        };
    }

    private PropertyEditor<?> propertyEditor;
}

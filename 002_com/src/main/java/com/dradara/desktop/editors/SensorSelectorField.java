/*
 * Wraps a SourceSensor selector as a field with one editor. The editor is a SourceComboBox of
 * sensors whose items come from a replaceable list callback, and choosing an item stores that
 * sensor's id, or null, in the selector. Title, tooltip and not-set text default to lazily
 * looked-up localized properties and can be replaced through setters. On refresh the editor
 * reloads its items only when the selector's source id has changed since the last reload, and then
 * reselects the stored id. The selector is also the field's only state.
 */
package com.dradara.desktop.editors;

import java.util.Objects;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.scene.Node;

import org.cydebex.core.state.StateList;

import com.dradara.desktop.ui.controls.SourceComboBox;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.SensorList;
import com.dradara.source.time.SourceSensor;

public final class SensorSelectorField extends ValueGroupEditor {
    public static final String TYPE_NAME = "Sensor";

    public static final String TITLE_KEY = "Sensor.title";
    private ReadOnlyStringProperty title;

    public static final String TOOLTIP_KEY = "Sensor.tooltip";
    private ReadOnlyStringProperty tooltip;

    public static final String NOT_SET_KEY = "Sensor.notSet";
    private ReadOnlyStringProperty notSetTitle;

    /**
     * Default list: only the currently selected sensor, or an empty list when none is set, so the
     * combo box can at least show the current choice.
     */
    private final SensorListCallback defaultListCallback = () -> {
        Sensor curSensor = getSensorSelector().getSensor();
        SensorList sdkList = new SensorList();
        if (curSensor != null)
            sdkList.add(curSensor);
        return sdkList;
    };
    /**
     * Never null, because setSensorListCallback replaces a null argument with the default.
     */
    private SensorListCallback listCallback = defaultListCallback;

    /**
     * Read only when the combo box is built, so changing it affects only editors created
     * afterwards.
     */
    private boolean useNotSet = false;
    private final SourceSensor sensorSelector;

    private SensorValueEditor valueDisplay;

    public SensorSelectorField(SourceSensor sensorSelector) {
        this.sensorSelector = sensorSelector;
    }

    public final SourceSensor getSensorSelector() {
        return this.sensorSelector;
    }

    public final SensorValueEditor getSensorValueDisplay() {
        // Created lazily and cached, so createEditors and outside callers share one editor
        // instance.
        if (this.valueDisplay == null)
            this.valueDisplay = new SensorValueEditor();
        return this.valueDisplay;
    }

    public final ReadOnlyStringProperty getTitle() {
        // The default is looked up only when no title is set. After setTitle(null), the next call
        // loads the default again.
        if (this.title == null)
            this.title = localizedProperty("Sensor.title");
        return this.title;
    }

    public final void setTitle(ReadOnlyStringProperty title) {
        this.title = title;
    }

    public final ReadOnlyStringProperty getTooltip() {
        if (this.tooltip == null)
            this.tooltip = localizedProperty("Sensor.tooltip");
        return this.tooltip;
    }

    public final void setTooltip(ReadOnlyStringProperty tooltip) {
        this.tooltip = tooltip;
    }

    public final ReadOnlyStringProperty getNotSetTitle() {
        if (this.notSetTitle == null)
            this.notSetTitle = localizedProperty("Sensor.notSet");
        return this.notSetTitle;
    }

    public final void setNotSetTitle(ReadOnlyStringProperty notSetTitle) {
        this.notSetTitle = notSetTitle;
    }

    public final boolean isUseNotSet() {
        return this.useNotSet;
    }

    public final void setUseNotSet(boolean use) {
        this.useNotSet = use;
    }

    public final SensorListCallback getSensorListCallback() {
        return this.listCallback;
    }

    public final void setSensorListCallback(SensorListCallback listCallback) {
        if (listCallback == null) {
            this.listCallback = defaultListCallback;
            return;
        }
        this.listCallback = listCallback;
    }

    @Override
    protected final StateList createStates() {
        // The selector is the only state of this field.
        return new StateList(getSensorSelector());
    }

    @Override
    protected final ValueEditor[] createEditors() {
        return new ValueEditor[] { getSensorValueDisplay() };
    }

    public class SensorValueEditor extends ValueEditor {
        /**
         * Starts at -1, so the first refresh reloads the items unless the current source id is
         * also -1. A null source id also counts as a change.
         */
        private Long lastSourceId = -1L;

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return SensorSelectorField.this.getTitle();
        }

        @Override
        protected final ReadOnlyStringProperty createTooltip() {
            return SensorSelectorField.this.getTooltip();
        }

        private Long getSelectedId() {
            return SensorSelectorField.this.getSensorSelector().get();
        }

        private void setSelectedId(Long selectedId) {
            SensorSelectorField.this.getSensorSelector().set(selectedId);
        }

        @Override
        protected final Node createEditor() {
            SensorList sdkList = SensorSelectorField.this.getSensorListCallback().getList();
            SourceComboBox<Sensor> ctrl = new SourceComboBox<>(sdkList, Sensor::getType);
            // The not-set text is copied once as a plain string, so later changes to the localized
            // property do not reach this combo box.
            if (SensorSelectorField.this.isUseNotSet())
                ctrl.notSetTitleProperty().set(getNotSetTitle().get());
            // The selection is restored before the listener is attached, so restoring it does not
            // write the id back.
            ctrl.setSelectedId(getSelectedId());
            ctrl.getSelectionModel().selectedItemProperty()
                    .addListener((props, oldValue, newValue) -> setSelectedId((newValue == null) ? null : ((Sensor)newValue).getId()));
            return ctrl;
        }

        @Override
        public SourceComboBox<Sensor> getEditor() {
            // Narrows the type for refresh, which relies on the node built by createEditor being
            // returned here.
            return (SourceComboBox<Sensor>)super.getEditor();
        }

        @Override
        public final void refresh() {
            Long sourceId = SensorSelectorField.this.getSensorSelector().getSourceSelector().get();
            // Objects.equals also handles a null source id. For example, source ids 5 then 5 skip
            // the reload, and 5 then 7 reload once.
            if (!Objects.equals(sourceId, this.lastSourceId)) {
                this.lastSourceId = sourceId;
                getEditor().setItems(SensorSelectorField.this.getSensorListCallback().getList());
            }
            // Reselection runs on every refresh, so an id changed outside the combo box is shown
            // even when the items were not reloaded.
            getEditor().setSelectedId(getSelectedId());
        }

        @Override
        protected final void setRawValue(Object value) {
            // Accepts only a Long or null; any other type throws ClassCastException.
            setSelectedId((Long)value);
        }

        @Override
        protected final Object getRawValue() {
            return getSelectedId();
        }
    }

    /**
     * Supplies the sensors to list. It is called when the editor is created, and on refresh when
     * the source id has changed.
     */
    public interface SensorListCallback {
        SensorList getList();
    }
}

/*
 * Provides an editor for a sensor-reference property as a single combo box. The box lists each
 * pair of a source under the project root and one of its sensors of the property's sensor type. It
 * preselects the pair whose source and sensor ids match the property, and writes the chosen pair's
 * ids back into the property when the selection changes. The field registers no states and exposes
 * one inner editor, which takes its title from the property. SourceSensorPair is the combo box
 * item type and is labelled by its toString.
 */
package com.dradara.desktop.editors;

import com.dradara.project.Project;
import com.dradara.sdk.properties.SensorProperty;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.ItemContainer;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.SourceNode;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateList;

public final class SensorPropertyField extends ValueGroupEditor {
    private final SensorProperty<?> sensorProperty;
    /**
     * Created once in the constructor and returned by createEditors, so the group keeps handing
     * out this same editor instance.
     */
    private final SensorPairEditor editor;

    public SensorPropertyField(SensorProperty<?> sensorProperty) {
        this.sensorProperty = sensorProperty;
        this.editor = new SensorPairEditor();
    }

    public final ReadOnlyStringProperty getTitle() {
        // Each call wraps the property's current title string in a new property, so the result
        // does not track later title changes.
        return new SimpleStringProperty(this.sensorProperty.getTitle());
    }

    @Override
    protected final StateList createStates() {
        // Empty state list: this field registers no states of its own.
        return new StateList(new State[0]);
    }

    @Override
    protected final ValueEditor[] createEditors() {
        return new ValueEditor[]{this.editor};
    }

    /**
     * Combo box item pairing a source with one of its sensors. equals is not overridden, so
     * selection matching in createEditor compares ids rather than pair objects.
     */
    public static class SourceSensorPair {
        private final SourceNode source;
        private final Sensor sensor;

        public SourceSensorPair(SourceNode source, Sensor sensor) {
            this.source = source;
            this.sensor = sensor;
        }

        public SourceNode getSource() {
            return this.source;
        }

        public Sensor getSensor() {
            return this.sensor;
        }

        @Override
        public String toString() {
            // The channel key is appended only when it has non-blank text. For example, source
            // "Room", type "temp" and channel "ch1" give "Room / temp / ch1", and a blank channel
            // gives "Room / temp".
            String channelKey = this.sensor.getChannelKey();
            if (channelKey != null && !channelKey.isBlank())
                return this.source.getTitle() + " / " + this.sensor.getType() + " / " + channelKey;
            return this.source.getTitle() + " / " + this.sensor.getType();
        }
    }

    public final class SensorPairEditor extends ValueEditor {
        private static SourceSensorPair getSelectedPair() {
            return null;
        }

        private void setSelectedPair(SourceSensorPair selected) {
            // A null selection, such as a cleared combo box, leaves the stored ids unchanged.
            if (selected != null) {
                SensorPropertyField.this.sensorProperty.setSourceId(selected.getSource().getId());
                SensorPropertyField.this.sensorProperty.setSensorId(selected.getSensor().getId());
            }
        }

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return SensorPropertyField.this.getTitle();
        }

        @Override
        public final Class<?> getType() {
            return SourceSensorPair.class;
        }

        @Override
        protected final Node createEditor() {
            List<SourceSensorPair> items = new ArrayList<>();
            // Without a project the item list stays empty and the combo box offers no choices.
            if (SensorPropertyField.this.sensorProperty.getProject() != null) {
                // Walks every node under the project root recursively. Each item is cast to
                // SourceNode, so the container must hold only source nodes.
                ItemContainer sourceContainer = ((FolderSource) ((Project) SensorPropertyField.this.sensorProperty.getProject()).getRoot()).getChildsRecurse();
                // Only sensors of the property's single declared type are offered.
                String[] supportedTypes = { SensorPropertyField.this.sensorProperty.getSensorType() };
                for (Object item : sourceContainer) {
                    SourceNode source = (SourceNode) item;
                    for (Sensor sensor : source.getSensorList().filterByTypes(supportedTypes)) {
                        items.add(new SourceSensorPair(source, sensor));
                    }
                }
            }
            ComboBox<SourceSensorPair> ctrl = new ComboBox<>(FXCollections.observableArrayList(items));
            ctrl.setPrefWidth(250);
            // Matching is done by ids because the pairs are rebuilt on every call. The first pair
            // matching both ids is selected, and if none matches nothing is selected.
            long oldSourceId = SensorPropertyField.this.sensorProperty.getSourceId();
            long oldSensorId = SensorPropertyField.this.sensorProperty.getSensorId();
            for (SourceSensorPair sourceSensorPair : items) {
                if (sourceSensorPair.getSource().getId() == oldSourceId && sourceSensorPair.getSensor().getId() == oldSensorId) {
                    ctrl.getSelectionModel().select(sourceSensorPair);
                    break;
                }
            }
            // The listener is attached after preselection, so the initial select does not write
            // back into the property.
            ctrl.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> setSelectedPair(newValue));
            return ctrl;
        }

        private List<SourceSensorPair> collectPairs() {
            List<SourceSensorPair> result = new ArrayList<>();
            if (SensorPropertyField.this.sensorProperty.getProject() == null)
                return result;
            ItemContainer sourceContainer = ((FolderSource) ((Project) SensorPropertyField.this.sensorProperty.getProject()).getRoot()).getChildsRecurse();
            String[] supportedTypes = { SensorPropertyField.this.sensorProperty.getSensorType() };
            for (Object item : sourceContainer) {
                SourceNode source = (SourceNode) item;
                for (Sensor sensor : source.getSensorList().filterByTypes(supportedTypes))
                    result.add(new SourceSensorPair(source, sensor));
            }
            return result;
        }

        @Override
        protected final void setRawValue(Object value) {
            // The value must be a SourceSensorPair or null; any other type throws
            // ClassCastException.
            setSelectedPair((SourceSensorPair)value);
        }

        @Override
        protected final Object getRawValue() {
            return getSelectedPair();
        }
    }
}

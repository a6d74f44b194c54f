/*
 * Edits the source id held by a SourceProperty through a plain ComboBox of source nodes. The
 * choices are the descendants of the project's root folder that the property's filter accepts,
 * collected once when the combo box is built. The box opens on the node whose id equals the
 * property's current id. Later selections write the new id back, and a cleared selection is stored
 * as 0. No states are registered with the group; the property is read and written directly.
 */
package com.dradara.desktop.editors;

import com.dradara.sdk.properties.SourceProperty;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

import org.cydebex.core.state.StateList;

import com.dradara.project.Project;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.SourceNode;

public final class SourceIdEditor extends ValueGroupEditor {

    private final SourceProperty sourceProperty;
    private final SourceComboEditor comboEditor;

    public SourceIdEditor(SourceProperty sourceProperty) {
        this.sourceProperty = sourceProperty;
        comboEditor = new SourceComboEditor();
    }

    public final ReadOnlyStringProperty getTitle() {
        // Creates a new property holding a snapshot of the title on every call; copies made
        // earlier do not follow later title changes.
        return new SimpleStringProperty(sourceProperty.getTitle());
    }

    @Override
    protected final StateList createStates() {
        // An empty array, so the group tracks no states for this editor.
        return new StateList(new org.cydebex.core.state.State[0]);
    }

    @Override
    protected final ValueEditor[] createEditors() {
        return new ValueEditor[]{
                comboEditor
        };
    }

    public final class SourceComboEditor extends ValueEditor {

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return SourceIdEditor.this.getTitle();
        }

        private SourceNode notifyListener() {
            return (SourceNode) sourceProperty.getSource();
        }

        private void setSource(SourceNode source) {
            // A null source, such as a cleared selection, is stored as id 0.
            sourceProperty.setSourceId(source != null ? source.getId() : 0L);
        }

        @Override
        public final Class<?> getType() {
            return SourceNode.class;
        }

        @Override
        protected final Node createEditor() {
            List<SourceNode> list = makeEditor();
            ComboBox cb = new ComboBox(FXCollections.observableArrayList(list));
            cb.setPrefWidth(250);
            cb.setConverter(new StringConverter<SourceNode>() {
                @Override
                public String toString(SourceNode object) {
                    // A null item shows as an empty label.
                    return object == null ? "" : object.getTitle();
                }

                @Override
                public SourceNode fromString(String string) {
                    return null;
                }
            });

            // set current value
            long sourceId = sourceProperty.getSourceId();
            // Linear search for the first node with a matching id; if none matches, the box starts
            // with no selection.
            for (SourceNode item : list) {
                if (item.getId() == sourceId) {
                    cb.getSelectionModel().select(item);
                    break;
                }
            }
            // Attached after the initial select so that building the box does not write the
            // current id back.
            cb.getSelectionModel().selectedItemProperty().addListener((o, oldVal, newVal) -> {
                setSource((SourceNode) newVal);
            });
            return cb;
        }

        private List<SourceNode> makeEditor() {
            List<SourceNode> list = new ArrayList<>();
            // Without a project there is no root to walk, so the box gets no choices.
            if (sourceProperty.getProject() == null) {
                return list;
            }

            FolderSource root = (FolderSource) ((Project) sourceProperty.getProject()).getRoot();

            for (SourceNode item : root.getChildsRecurse()) {
                if (sourceProperty.getFilter().matches(item)) {
                    list.add(item);
                }
            }
            return list;

        }

        @Override
        protected final void setRawValue(Object value) {
            setSource((SourceNode) value);
        }

        @Override
        protected final Object getRawValue() {
            return notifyListener();
        }
    }
}

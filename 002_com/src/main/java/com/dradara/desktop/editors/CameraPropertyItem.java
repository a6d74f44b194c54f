/*
 * Wraps one ModeState in a property group whose single row, CameraTypeDisplay, reads and writes
 * that state's mode. createStates gives the ValueGroupEditor base the ModeState, and createEditors
 * gives it the one display. The display builds a CameraTypeSelector, selects the current mode, and
 * then pushes each later selection back with setMode. refresh and createPropertyEditor read the
 * mode from the same ModeState, so every view of the row shares that one object. The title and
 * tooltip are built lazily from localized keys unless a setter supplies them first.
 */
package com.dradara.desktop.editors;

import com.dradara.desktop.controls.LocalizedComboBox;
import com.dradara.desktop.controls.PropertyListPane;
import com.dradara.geo.state.ModeState;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;

import org.cydebex.core.state.StateList;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * Edits a map mode state with one combo box of ModeState.Mode.VALUES.
 */
public final class CameraPropertyItem extends ValueGroupEditor {

    /**
     * Ключ для представления группы свойств камеры<br/>
     */
    public static final String CAMERA_KEY = "Geo.Camera";

    /**
     * Ключ для свойства заголовка группы<br/>
     */
    public static final String CAMERA_TITLE_KEY = CAMERA_KEY + ".title";

    /**
     * Cached title; it stays null until getTitle or setTitle fills it.
     */
    private ReadOnlyStringProperty title;

    /**
     * Ключ для свойства описания группы<br/>
     */
    public static final String CAMERA_TOOLTIP_KEY = CAMERA_KEY + ".tooltip";

    private ReadOnlyStringProperty tooltip;

    /**
     * Ключ для типа камеры<br/>
     */
    protected static final String CAMERA_TYPE_KEY = CAMERA_KEY + ".Type";

    /**
     * Ключ для позиции статики<br/>
     */
    public static final String STATIC_TYPE_KEY = CAMERA_TYPE_KEY + ".static";

    private ReadOnlyStringProperty staticTypeTitle;

    /**
     * Ключ для позиции камеры которая следует за маркировкой<br/>
     */
    public static final String DYNAMIC_TYPE_KEY = CAMERA_TYPE_KEY + ".dinamyc";

    private ReadOnlyStringProperty dynamicTypeTitle;

    private final ModeState camera;
    private final CameraTypeDisplay typeDisplay;

    public CameraPropertyItem(ModeState camera) {
        super();
        this.camera = camera;
        this.typeDisplay = new CameraTypeDisplay();
    }

    public final ReadOnlyStringProperty getTitle() {
        // On the first call this builds the localized property from CAMERA_TITLE_KEY, and later
        // calls return that same instance. A title passed to setTitle earlier is kept, and
        // setTitle(null) makes the next call build it again.
        if (this.title == null) {
            this.title = localizedProperty(CAMERA_TITLE_KEY);
        }
        return this.title;
    }

    public final void setTitle(ReadOnlyStringProperty title) {
        this.title = title;
    }

    public final ReadOnlyStringProperty getTooltip() {
        // Uses the same lazy pattern as getTitle, keyed by CAMERA_TOOLTIP_KEY.
        if (this.tooltip == null) {
            this.tooltip = localizedProperty(CAMERA_TOOLTIP_KEY);
        }
        return this.tooltip;
    }

    public final void setTooltip(ReadOnlyStringProperty tooltip) {
        this.tooltip = tooltip;
    }

    public final ModeState getValue() {
        return this.camera;
    }

    public final CameraTypeDisplay getTypeDisplay() {
        return this.typeDisplay;
    }

    @Override
    protected final StateList createStates() {
        // The state list holds only this ModeState, the same object that every editor here reads
        // and writes.
        return new StateList(getValue());
    }

    @Override
    protected final ValueEditor[] createEditors() {
        // The array has one element, so the group shows a single row.
        return new ValueEditor[]{getTypeDisplay()};
    }

    /**
     * Lists ModeState.Mode.VALUES in order and starts on the first; cells are labelled
     * through CAMERA_TYPE_KEY plus the mode id.
     */
    public static class CameraTypeSelector
            extends LocalizedComboBox<ModeState.Mode> {
        public CameraTypeSelector() {
            super();
            // Items are ModeState.Mode.VALUES in that order, so index 0 is the first mode listed
            // there.
            setItems(FXCollections.observableArrayList(ModeState.Mode.VALUES));
            // The drop-down cells and the button cell both keep this selector, because they
            // translate their labels through it.
            setCellFactory(listView -> new CameraTypeListCell(this));
            setButtonCell(new CameraTypeButtonCell(this));
            // Starts on index 0 so the box is never blank. Callers that need the current mode
            // select it afterwards, as createEditor does.
            getSelectionModel().select(0);
        }
    }

    /**
     * Editor row for the mode. All its reads and writes go through the enclosing item's ModeState.
     */
    public class CameraTypeDisplay extends ValueEditor {

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return CameraPropertyItem.this.getTitle();
        }

        @Override
        protected final ReadOnlyStringProperty createTooltip() {
            return CameraPropertyItem.this.getTooltip();
        }

        /**
         * Returns the current mode, read straight from the shared state.
         */
        private ModeState.Mode notifyListener() {
            return CameraPropertyItem.this.getValue().getMode();
        }

        private void setType(ModeState.Mode type) {
            CameraPropertyItem.this.getValue().setMode(type);
        }

        @Override
        public Class<?> getType() {
            return ModeState.class;
        }

        @Override
        protected final Node createEditor() {
            CameraTypeSelector editor;
            editor = new CameraTypeSelector();
            // The current mode is selected before the listener is attached, so this first
            // selection is not written back to the state.
            editor.getSelectionModel().select(CameraPropertyItem.this.getValue().getMode());
            // Each later selection change passes newType to setMode as it is. A cleared selection
            // therefore passes null.
            editor.getSelectionModel().selectedItemProperty().addListener((o, oldType, newType) -> setType(newType));
            return editor;
        }

        @Override
        public CameraTypeSelector getEditor() {
            // The cast relies on the stored editor being the CameraTypeSelector that createEditor
            // built.
            return (CameraTypeSelector) super.getEditor();
        }

        @Override
        public final PropertyEditor<?> createPropertyEditor(PropertyListPane.PropertyItem item) {
            CameraTypeSelector editor;
            editor = new CameraTypeSelector();
            // This builds a second, separate selector for the property sheet and attaches no
            // listener to it. Its changes reach the item only through the AbstractPropertyEditor
            // wiring in CameraTypePropertyEditor.
            editor.getSelectionModel().select(CameraPropertyItem.this.getValue().getMode());
            return new CameraTypePropertyEditor(item, editor);
        }

        @Override
        public final void refresh() {
            // Re-reads the mode so the box shows changes made elsewhere. If the selection moves,
            // the listener from createEditor writes that same mode back to the state.
            getEditor().getSelectionModel().select(CameraPropertyItem.this.getValue().getMode());
        }

        @Override
        protected final void setRawValue(Object value) {
            // The cast is unchecked: a value that is not a ModeState.Mode throws
            // ClassCastException, and null goes on to setMode.
            setType((ModeState.Mode) value);
        }

        @Override
        protected final Object getRawValue() {
            return CameraPropertyItem.this.getValue().getMode();
        }
    }

}

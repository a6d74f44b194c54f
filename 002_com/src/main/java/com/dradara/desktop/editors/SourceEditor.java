/*
 * Edits a SourceSelector's source id through a single combo box of source nodes. The list shown
 * comes from a SourceListProvider, called once when the combo box is built; by default it holds
 * only the source the selector already points to. The combo box starts on the selector's current
 * id, and each later selection writes the chosen node's id back into the selector. An optional
 * not-set label is applied when the useNotSet flag is on. Title, tooltip and that label are
 * localized lazily unless replaced.
 */
package com.dradara.desktop.editors;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.scene.Node;

import org.cydebex.core.state.StateList;

import com.dradara.desktop.ui.controls.SourceComboBox;
import com.dradara.sensor.SourceList;
import com.dradara.sensor.SourceNode;
import com.dradara.source.time.SourceSelector;

public final class SourceEditor extends ValueGroupEditor {

    public static final String SOURCE_KEY = "Source";

    public static final String TITLE_KEY = "Source.title";

    /**
     * Loaded lazily by getTitle; setting null through setTitle makes the next call localize
     * TITLE_KEY again. The same rule holds for tooltip and notSetTitle.
     */
    private ReadOnlyStringProperty title;

    public static final String TOOLTIP_KEY = "Source.tooltip";

    private ReadOnlyStringProperty tooltip;

    public static final String NOT_SET_KEY = "Source.notSet";

    private ReadOnlyStringProperty notSetTitle;

    /**
     * The lambda reads the selector only when invoked, after the constructor has assigned it, even
     * though this initializer runs first. Example: with no current source it returns an empty
     * list, and with one current source it returns a one-item list.
     */
    private final SourceListProvider defaultListProvider = () -> {
        SourceNode source = getSourceSelector().getSource();
        SourceList list = new SourceList();
        if (source != null) {
            list.add(source);
        }
        return list;
    };
    /**
     * Never null, because setSourceListCallback(null) restores the default provider.
     */
    private SourceListProvider listProvider = defaultListProvider;

    private SourceEditor.SourceChangeListener changeListener;

    private final SourceSelector sourceSelector;

    /**
     * Created on the first call to getSourceValueDisplay and reused after that.
     */
    private SourceEditor.SourceValueEditor sourceValueDisplay;

    /**
     * Read through refreshValues; decides in createEditor whether the combo box gets the not-set
     * title.
     */
    private boolean useNotSet = false;

    public SourceEditor(SourceSelector sourceSelector) {
        this.sourceSelector = sourceSelector;
    }

    public final SourceSelector getSourceSelector() {
        return sourceSelector;
    }

    public final SourceEditor.SourceValueEditor getSourceValueDisplay() {
        if (sourceValueDisplay == null) {
            sourceValueDisplay = new SourceEditor.SourceValueEditor();
        }
        return sourceValueDisplay;
    }

    public final ReadOnlyStringProperty getTitle() {
        if (title == null) {
            title = localizedProperty(TITLE_KEY);
        }
        return title;
    }

    public final void setTitle(ReadOnlyStringProperty title) {
        this.title = title;
    }

    public final ReadOnlyStringProperty getTooltip() {
        if (tooltip == null) {
            tooltip = localizedProperty(TOOLTIP_KEY);
        }
        return tooltip;
    }

    public final void setTooltip(ReadOnlyStringProperty tooltip) {
        this.tooltip = tooltip;
    }

    public final ReadOnlyStringProperty getNotSetTitle() {
        if (notSetTitle == null) {
            notSetTitle = localizedProperty(NOT_SET_KEY);
        }
        return notSetTitle;
    }

    public final void setNotSetTitle(ReadOnlyStringProperty notSetTitle) {
        this.notSetTitle = notSetTitle;
    }

    public final boolean refreshValues() {
        return useNotSet;
    }

    public final void setUseNotSet(boolean useNotSet) {
        this.useNotSet = useNotSet;
    }

    public final SourceListProvider getSourceListCallback() {
        return listProvider;
    }

    public final void setSourceListCallback(SourceListProvider callback) {
        if (callback == null) {
            listProvider = defaultListProvider;
            return;
        }
        listProvider = callback;
    }

    public final void setSourceValueChangedCallback(SourceEditor.SourceChangeListener callback) {
        changeListener = callback;
    }

    private void refreshEditors() {
        if (changeListener != null) {
            SourceChangeListener listener = changeListener;
        }
    }

    public class SourceValueEditor extends ValueEditor {

        @Override
        protected final ReadOnlyStringProperty createTitle() {
            return SourceEditor.this.getTitle();
        }

        @Override
        protected final ReadOnlyStringProperty createTooltip() {
            return SourceEditor.this.getTooltip();
        }

        private Long notifyListener() {
            // Reads the id straight from the selector; the editor caches nothing.
            return getSourceSelector().get();
        }

        private void setSourceId(Long sourceId) {
            getSourceSelector().set(sourceId);
            refreshEditors();
        }

        @Override
        protected final Node createEditor() {
            // The provider is asked once per created editor, so a provider set later affects only
            // editors built afterwards.
            SourceList sourceList = getSourceListCallback().getList();
            SourceComboBox<SourceNode> combobox = new SourceComboBox<>(sourceList, SourceNode::getTitle);

            if (refreshValues()) {
                // The label's current text is copied as a string, so a later change to the not-set
                // property does not reach this combo box.
                combobox.notSetTitleProperty().set(getNotSetTitle().get());
            }

            // The initial id is selected before the listener is attached, so building the editor
            // does not write the same id back into the selector.
            combobox.setSelectedId(notifyListener());
            combobox.getSelectionModel().selectedItemProperty().addListener((o, oldVal, newVal) -> {
                setSourceId(newVal.getId());
            });

            return combobox;
        }

        @Override
        public SourceComboBox<SourceNode> getEditor() {
            return (SourceComboBox<SourceNode>) super.getEditor();
        }

        @Override
        public final void refresh() {
            getEditor().setSelectedId(notifyListener());
        }

        @Override
        protected final void setRawValue(Object value) {
            // Accepts Long ids only; other types fail the cast.
            setSourceId((Long) value);
        }

        @Override
        protected final Object getRawValue() {
            return notifyListener();
        }
    }

    public interface SourceChangeListener {
        void onChanged();
    }

    public interface SourceListProvider {
        SourceList getList();
    }

    @Override
    protected final StateList createStates() {
        // The selector is the only state registered with the group.
        return new StateList(getSourceSelector());
    }

    @Override
    protected final ValueEditor[] createEditors() {
        return new ValueEditor[]{
                getSourceValueDisplay()
        };
    }
}

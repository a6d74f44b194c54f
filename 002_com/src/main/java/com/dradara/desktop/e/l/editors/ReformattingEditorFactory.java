/*
 * Builds ControlsFX property-sheet editors and caches each one per item, so later calls for an
 * equal item return the same editor. call picks a control by item class or type: text items,
 * File-typed items (with FileItem filters), single or multiple choice items, and otherwise the
 * inherited default factory. It then gives ComboBox editors of registered types formatted cells
 * and binds each BindableItem's prompt to the control. When the reformatEnums flag is true, it
 * also attaches a LabelBinder that ties the sheet's label to the item's name and description once
 * the control gets a parent.
 */
package com.dradara.desktop.e.l.editors;

import com.dradara.desktop.ui.propertysheet.editors.controls.TextPropertyEditor;
import com.dradara.desktop.ui.propertysheet.editors.items.BindableItem;
import com.dradara.desktop.ui.propertysheet.editors.items.ChoiceItem;
import com.dradara.desktop.ui.propertysheet.editors.items.FileItem;
import com.dradara.desktop.ui.propertysheet.editors.items.TextItem;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.DefaultPropertyEditorFactory;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * Extends {@link org.controlsfx.property.editor.DefaultPropertyEditorFactory} with per-type
 * display converters and caches the editor created for each item.
 */
public final class ReformattingEditorFactory extends DefaultPropertyEditorFactory {
    /**
     * Maps a value type to its display function. It is looked up by exact equality with
     * item.getType(), so a subclass of a registered class gets no converter.
     */
    private Map<Class<?>, Function<?, String>> converters = new HashMap<>();
    /**
     * setReformatEnums registers whatever function this field holds at the time of the call. If it
     * is null then, that call removes the converters of the given classes.
     */
    public Function<?, String> formatter;
    private boolean reformatEnums;
    /**
     * Editor cache keyed by item, so a maintainer should keep item equality stable.
     * ConcurrentHashMap rejects null keys, so call must get a non-null item.
     */
    private Map<PropertySheet.Item, PropertyEditor<?>> editors;

    public ReformattingEditorFactory() {
        formatter =  ReformattingEditorFactory::reformat;
        reformatEnums = false;
        editors = new ConcurrentHashMap<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public final PropertyEditor<?> call(PropertySheet.Item item) {
        PropertyEditor<?> editor;
        // Checking the cache first means the cell, prompt and label setup below runs once per
        // item, not on every call.
        if (null != (editor = cachedEditor(item))) return editor;
        if (item instanceof TextItem) {
            editor = new TextPropertyEditor(item);
        } else if (item.getType() == File.class) {
            List<FileChooser.ExtensionFilter> filters;
            if (item instanceof FileItem) {
                filters = ((FileItem) item).getExtensionFilters();
            } else filters = Collections.emptyList();
            editor = new com.dradara.desktop.ui.propertysheet.editors.controls.FilePropertyEditor(item, filters);
        } else if (item instanceof ChoiceItem) {
            ChoiceItem choiceItem = (ChoiceItem) item;
            // isMultiple selects the editor; both editors get the same choices list from the item.
            if (choiceItem.isMultiple()) {
                editor = new com.dradara.desktop.ui.propertysheet.editors.controls.MultiChoiceEditor(choiceItem, choiceItem
                        .getChoices());
            } else {
                editor = new com.dradara.desktop.property.choice.ChoiceEditor(choiceItem, choiceItem
                        .getChoices());
            }
        } else {
            editor = (PropertyEditor<?>) super.call(item);
            // The default factory yields null for types it cannot edit. Returning here leaves the
            // item uncached, so the next call tries again.
            if (editor == null) return null;
        }
        if (converters.containsKey(item.getType())) {
            // Only ComboBox controls receive the converter; other controls of a registered type
            // display values unchanged.
            if (editor.getEditor() instanceof ComboBox) {
                ComboBox<Object> editor1 = (ComboBox<Object>) editor.getEditor();
                // make the list cells and the combo box's button cell
                // display the values differently, i.e. human-readable
                Function<Object, String> function = (Function<Object, String>)
                        converters.get(item.getType());
                // The factory ignores its ListView argument and builds a new formatted cell for
                // each request.
                Callback<ListView<Object>, javafx.scene.control.ListCell<Object>> cf = cell ->
                        com.dradara.desktop.util.FormattedCells.create(function);
                editor1.setCellFactory(cf);
                // The button cell gets its own cell instance, because a JavaFX node can have only
                // one parent.
                editor1.setButtonCell(com.dradara.desktop.util.FormattedCells.create(function));
            }
        }
        if (item instanceof BindableItem) {
            BindableItem named = (BindableItem) item;
            if (editor.getEditor() instanceof TextField) {
                TextField field = (TextField) editor.getEditor();
                // Binds only when no one-way bind() is already on the prompt text. The
                // bidirectional link then pushes item prompt changes into the field and edits back
                // into the item.
                if (!field.promptTextProperty().isBound())
                    field.promptTextProperty().bindBidirectional(named.promptProperty());
            } else if (editor.getEditor() instanceof ComboBoxBase<?>) {
                ComboBoxBase<?> base = ((ComboBoxBase<?>) editor.getEditor());
                if (!base.promptTextProperty().isBound()) base.promptTextProperty().bindBidirectional
                        (named.promptProperty());
            }
        }

        if (reformatEnums && item instanceof BindableItem) {
            // tie the label to the name property
            BindableItem namedItem = (BindableItem) item;
            // The listener reacts to parent changes after this point. A parent the control already
            // has is not handled here.
            LabelBinder binder = new LabelBinder(namedItem, editor.getEditor());
            editor.getEditor().parentProperty().addListener(binder);
        }

        // The editor is stored only after all setup, so a cache hit returns a fully configured
        // editor.
        editors.put(item, editor);

        return editor;
    }

    private PropertyEditor<?> cachedEditor(PropertySheet.Item item) {
        return editors.get(item);
    }

    @SafeVarargs
    public final void setReformatEnums(Class<? extends Enum>... enumClasses) {
        for (Class<? extends Enum> enumClass : enumClasses) {
            putConverter(enumClass, formatter);
        }
    }

    private void putConverter(Class<?> clazz, Function<?, String> f) {
        // A null function deletes the entry; otherwise it replaces any earlier one for the class.
        if (f == null) {
            converters.remove(clazz);
        } else {
            converters.put(clazz, f);
        }
    }

    @SuppressWarnings("unchecked")
    private static String reformat(Object t) {
        // Objects.toString turns null into "null". For example, RED_APPLE becomes "RED APPLE",
        // which is all upper case, so the result is "Red apple". Red_Apple becomes "Red Apple" and
        // keeps its case.
        String s = Objects.toString(t);
        // simply replace all "_" with " " and convert upper case
        // to standard java notation, e.g. WWE to Wwe
        String label = s.replaceAll("_", " ");
        if (Objects.equals(label, label.toUpperCase())) {
            label = label.substring(0, 1) + label.substring(1).toLowerCase();
        }
        return label;
    }

    /**
     * Binds the label of an editor to the item's name and description once the editor gets a
     * parent.
     */
    private static final class LabelBinder implements ChangeListener<Parent> {
        private BindableItem item;
        /**
         * Holds the editor control that the sheet's label points to through labelFor, not a Label
         * itself.
         */
        private Node label;

        private LabelBinder(BindableItem item, Node label) {
            this.item = item;
            this.label = label;
        }

        private void bindLabel(Parent parent) {
            if (parent == null) {
                return;
            }
            Set<Node> labels = parent.lookupAll(".label");
            for (Node n : labels) {
                if (n instanceof Label) {
                    Label l = (Label) n;
                    if (l.getLabelFor() == label) {
                        if (!l.textProperty().isBound()) {
                            l.textProperty().bind(item.nameProperty());
                        }
                        Tooltip tt = l.getTooltip();
                        if (null != tt && !tt.textProperty().isBound()) {
                            tt.textProperty().bind(item.descriptionProperty());
                        }
                        break;
                    }
                }
            }
        }

        @Override
        public void changed(ObservableValue<? extends Parent> ov, Parent t, Parent t1) {
            // A null new parent means the control was removed, so there is nothing to bind.
            if (t1 == null) {
                // do nothing when unbinding
                return;
            }
            // lookupAll matches nodes with the "label" style class anywhere in the new parent's
            // subtree. Only the Label whose labelFor is this control is used, and the loop stops
            // at the first match.
            Set<Node> labels = t1.lookupAll(".label");
            for (Node n : labels) {
                if (n instanceof Label) {
                    Label l = (Label) n;
                    if (l.getLabelFor() == label) {
                        // Text is bound to the item's name only if nothing is bound yet. The
                        // tooltip is bound to the description only when the label already has a
                        // tooltip.
                        if (!l.textProperty().isBound()) {
                            l.textProperty().bind(item.nameProperty());
                        }
                        Tooltip tt = l.getTooltip();
                        if (null != tt && !tt.textProperty().isBound()) {
                            tt.textProperty().bind(item.descriptionProperty());
                        }
                        break;
                    }
                }
            }
        }
    }
}

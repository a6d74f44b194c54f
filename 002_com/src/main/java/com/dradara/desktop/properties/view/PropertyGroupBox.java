/*
 * Shows one DisplayGroup as optional header and subheader labels above a PropertySheet.
 * updateItems keeps the sheet's items matched to the group's ValueEditors by identity: it removes
 * items whose editor has left the group, resets the items that remain and appends items for new
 * editors. EditorFactory makes the sheet use each editor's own PropertyEditor rather than one
 * chosen by value type.
 */
package com.dradara.desktop.properties.view;

import com.dradara.desktop.editors.DisplayGroup;
import com.dradara.desktop.editors.ValueEditor;
import com.dradara.desktop.property.editors.AppPropertyEditorFactory;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;

final class PropertyGroupBox extends VBox {

    private final DisplayGroup displayGroup;
    private final PropertySheet propertySheet;
    
    public PropertyGroupBox(DisplayGroup group) {
        this.displayGroup = group;
        this.setPadding(Insets.EMPTY);
        
        // Each label is added only when the group provides the property, and binding keeps its
        // text in step with later changes.
        if (group.headerProperty() != null) {
            final Label header = new Label();
            header.getStyleClass().add("properties-header");
            header.textProperty().bind(group.headerProperty());
            getChildren().add(header);
        }

        if (group.titleProperty() != null) {
            final Label header = new Label();
            header.getStyleClass().add("properties-subheader");
            header.textProperty().bind(group.titleProperty());
            getChildren().add(header);
        }

        this.propertySheet = new PropertySheet();
        this.propertySheet.setPadding(Insets.EMPTY);
        this.propertySheet.setSearchBoxVisible(false);
        this.propertySheet.setModeSwitcherVisible(false);
        // Set before updateItems adds any items, so every item's editor comes from this factory.
        this.propertySheet.setPropertyEditorFactory(new EditorFactory());
        getChildren().add(this.propertySheet);
        updateItems();
    }

    /**
     * For a PropertyItem, returns the ValueEditor's own editor; any other item falls back to the
     * app's type-based factory.
     */
    public static final class EditorFactory extends AppPropertyEditorFactory {
        @Override
        public final PropertyEditor<?> call(PropertySheet.Item prop) {
            if (prop instanceof PropertyItem) {
                return ((PropertyItem) prop).getEditor();
            }
            return super.call(prop);
        }
    }
    
    
    public final DisplayGroup getValueDisplayGroup() {
        return this.displayGroup;
    }

    /**
     * Works in two passes: it removes stale items, then adds new ones. Items to remove are
     * collected first, because removing from the observable list while iterating over it would
     * throw ConcurrentModificationException.
     */
    public final void updateItems() {
        ArrayList<PropertyItem> remove = new ArrayList<>();
        for (PropertySheet.Item item : this.propertySheet.getItems()) {
            if (!(item instanceof PropertyItem)) {
                continue;
            }
            final PropertyItem propItem = (PropertyItem) item;
            boolean exists = false;
            for (ValueEditor ve : this.displayGroup.getDisplays()) {
                if (propItem.getStateValueDisplay() == ve) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                remove.add(propItem);
            }
        }
        for (PropertyItem item : remove) {
            this.propertySheet.getItems().remove(item);
        }

        
        
        
        ArrayList<PropertyItem> add = new ArrayList<>();
        for (ValueEditor ve : this.displayGroup.getDisplays()) {
            // An editor with no PropertyEditor gets no item and so never appears in the sheet.
            if (ve.getPropertyEditor() == null) {
                continue;
            }
            boolean exists = false;
            for (PropertySheet.Item item : this.propertySheet.getItems()) {
                if (!(item instanceof PropertyItem)) {
                    continue;
                }
                final PropertyItem propItem = (PropertyItem) item;
                if (propItem.getStateValueDisplay() == ve) {
                    exists = true;
                    // An item that is kept is refreshed from its ValueEditor instead of being
                    // recreated.
                    propItem.reset();
                    break;
                }
            }

            if (!exists) {
                add.add(new PropertyItem(ve));
            }
        }
        // New items are appended, so the sheet keeps the order in which items were first added,
        // not necessarily the group's current order.
        for (PropertyItem item : add) {
            this.propertySheet.getItems().add(item);
        }
    }
}

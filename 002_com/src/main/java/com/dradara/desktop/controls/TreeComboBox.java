/*
 * Combo box that flattens a mixel layer tree into a list of unit items, each labelled with the
 * path of titles from the item up to the root. set clears the items, walks the tree depth-first
 * adding every item that isIncluded accepts, then selects the first entry; subclasses can narrow
 * the list by overriding isIncluded.
 */
package com.dradara.desktop.controls;

import com.dradara.common.Titled;
import com.dradara.desktop.editor.field.figure.ContainerLayer;
import com.dradara.desktop.editor.field.figure.FigureField;
import com.dradara.desktop.editor.field.figure.MixelLayer;
import com.dradara.desktop.editor.field.figure.MixelTitleKeys;
import com.dradara.desktop.editor.field.figure.UnitItem;
import com.dradara.desktop.i18n.Translator;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;

public class TreeComboBox extends LocalizedComboBox<UnitItem> implements Titled {

    public TreeComboBox() {
        //define cell factor, a cell will contain a label
        setCellFactory((ListView<UnitItem> l) -> {
            return new ListCell<>() {
                private void updateCell(UnitItem item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                        setText("");
                    } else {
                        setText(pathOf(item));
                    }
                }
                
                @Override
                protected final void updateItem(UnitItem item, boolean empty) {
                    updateCell(item, empty);
                }
            };
        });
        
        //define label to show selected, different as cell content of list items
        setButtonCell(new ListCell<>() {
            private void updateCell(UnitItem item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText("");
                } else {
                    setText(pathOf(item));
                }
            }
            
            @Override
            protected final void updateItem(UnitItem item, boolean empty) {
                updateCell(item, empty);
            }
        });
    }

    @Override
    protected final Translator createLocalizer() {
        return new MixelTitleKeys();
    }
    
    @Override
    public MixelTitleKeys getLocalized() {
        return (MixelTitleKeys) super.getLocalized(); 
    }
    
    
    /**
     * Walks up through getParent, appending each ancestor's title after the item's own; for
     * example, a figure "Arrow" in layer "Top" inside mixel "Main" shows "Arrow / Top / Main".
     */
    protected String pathOf(UnitItem item) {
        String path = item.titleProperty().get();
        if(item.getParent()!=null) {
            path += " / " + pathOf(item.getParent());
        }
        return path;
    }
    
    protected boolean isIncluded(UnitItem item) {
        return true;
    }
    
    /**
     * Each node is listed before its child layers, which come before its figures; children are
     * still visited when isIncluded rejects the node itself.
     */
    private void addRecursive(UnitItem child) {
        if(isIncluded(child)) getItems().add(child);
        
        if(child instanceof ContainerLayer<?> container) {
            for(ContainerLayer mixel : container.getChilds()) {
                addRecursive(mixel);
            }
            for(FigureField figure : container.getFigures()) {
                addRecursive(figure);
            }
        }
    }
    
    public final void set(MixelLayer mixel) {
        getItems().clear();
        // A null mixel leaves the box empty with nothing selected.
        if(mixel==null) return;
        
        addRecursive(mixel);
        
        // Index 0 is the mixel itself whenever isIncluded accepts it.
        getSelectionModel().select(0);
    }
    
}

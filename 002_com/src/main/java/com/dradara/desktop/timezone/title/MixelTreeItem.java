/*
 * Builds tree nodes for a container layer lazily: a node's children are created on the first
 * getChildren call, from the container's figures followed by its child layers, each expanded by
 * default. The list is built once per node, so later changes to the container show only when a new
 * tree is built, which MixelTreeView does on each change.
 */
package com.dradara.desktop.timezone.title;

import com.dradara.desktop.editor.field.figure.ContainerLayer;
import com.dradara.desktop.editor.field.figure.FigureField;
import com.dradara.desktop.editor.field.figure.UnitItem;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MixelTreeItem extends TreeItem<UnitItem> {

    private static final Logger LOGGER = LoggerFactory.getLogger(MixelTreeItem.class);

    private boolean childrenLoaded = false;

    public MixelTreeItem(UnitItem value) {
        super(value);
    }

    /**
     * Values that are not ContainerLayer are always leaves; a container is a leaf only when it has
     * no child layers and no figures.
     */
    public boolean isLeaf() {
        Object nodeValue = getValue();
        if (nodeValue instanceof ContainerLayer) {
            ContainerLayer container = (ContainerLayer) nodeValue;
            return container.getChilds().isEmpty() && container.getFigures().isEmpty();
        }
        return true;
    }

    @Override
    public ObservableList<TreeItem<UnitItem>> getChildren() {
        // Leaves return the plain list without building anything, so only container values reach
        // the cast below.
        if (isLeaf() || childrenLoaded) {
            return super.getChildren();
        }

        // Children are built lazily on first access
        childrenLoaded = true;
        // The flag is set before building, so every later call returns the stored list instead of
        // making new items.
        ContainerLayer<?> container = (ContainerLayer<?>) getValue();
        ObservableList<TreeItem<UnitItem>> items = FXCollections.observableArrayList();
        for (FigureField figure : container.getFigures()) {
            MixelTreeItem item = new MixelTreeItem((UnitItem) figure);
            item.setExpanded(true);
            items.add(item);
        }
        for (ContainerLayer child : container.getChilds()) {
            MixelTreeItem item = new MixelTreeItem((UnitItem) child);
            item.setExpanded(true);
            items.add(item);
        }
        // setAll replaces the list in one change, so TreeView receives the whole set of children
        // at once.
        super.getChildren().setAll(items);
        return super.getChildren();
    }
}

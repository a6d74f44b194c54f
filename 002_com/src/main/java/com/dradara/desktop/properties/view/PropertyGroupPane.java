/*
 * Non-collapsible titled section for one DisplayPage, with its title bound to the page's title.
 * Its VBox holds one PropertyGroupBox for each DisplayGroup found across all of the page's
 * DisplayGroupLists. updateItems syncs those boxes by identity, first removing boxes whose group
 * is gone, then updating kept boxes and appending new ones.
 */
package com.dradara.desktop.properties.view;

import com.dradara.desktop.editors.DisplayGroup;
import com.dradara.desktop.editors.DisplayGroupList;
import com.dradara.desktop.editors.DisplayPage;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

final class PropertyGroupPane extends TitledPane {
    private final DisplayPage displayGroup;
    private final VBox container;

    PropertyGroupPane(DisplayPage group) {
        this.displayGroup = group;
        this.container = new VBox();
        // Leaves 10 pixels below the last group box.
        this.container.setPadding(new Insets(0, 0, 10, 0));

        setCollapsible(false);
        setMaxHeight(Double.MAX_VALUE);
        textProperty().bind(group.titleProperty());
        setContent(this.container);
        getStyleClass().add("properties-group");
        updateItems();
    }
    
    public final DisplayPage getDisplayGroup() {
        return this.displayGroup;
    }
    
    /**
     * A page iterates as DisplayGroupLists, and each list iterates as DisplayGroups, so both
     * passes walk this two-level structure as one flat sequence of groups.
     */
    public final void updateItems() {
        ArrayList<PropertyGroupBox> remove = new ArrayList<>();
        for (Node node : this.container.getChildren()) {
            if (!(node instanceof PropertyGroupBox)) {
                continue;
            }
            final PropertyGroupBox groupBox = (PropertyGroupBox) node;
            boolean exists = false;
            for (DisplayGroupList list : this.displayGroup) {
                for (DisplayGroup dg : list) {
                    if (groupBox.getValueDisplayGroup() == dg) {
                        exists = true;
                        break;
                    }
                }
                // The inner break only leaves the list loop; this one stops scanning the remaining
                // lists once a match is found.
                if (exists) {
                    break;
                }
            }
            if (!exists) {
                remove.add(groupBox);
            }
        }
        for (PropertyGroupBox groupBox : remove) {
            this.container.getChildren().remove(groupBox);
        }
        
        
        ArrayList<PropertyGroupBox> add = new ArrayList<>();
        for (DisplayGroupList list : this.displayGroup) {
            for (DisplayGroup dg : list) {
                boolean exists = false;
                for (Node node : this.container.getChildren()) {
                    if (!(node instanceof PropertyGroupBox)) {
                        continue;
                    }
                    final PropertyGroupBox groupBox = (PropertyGroupBox) node;
                    if (groupBox.getValueDisplayGroup() == dg) {
                        exists = true;
                        // Updating a kept box in turn resets its property items.
                        groupBox.updateItems();
                        break;
                    }
                }

                if (!exists) {
                    add.add(new PropertyGroupBox(dg));
                }
            }
        }
        for (PropertyGroupBox groupBox : add) {
            this.container.getChildren().add(groupBox);
        }
    }

}

/*
 * Scrollable, width-fitting list of PropertyGroupPanes, one for each DisplayPage in the current
 * PropertyList. refresh clears the container when there is no list or an empty one. Otherwise it
 * removes panes whose page is gone, updates the panes that remain and appends panes for new pages,
 * matching pages by identity. Those updates cascade down through the panes' group boxes to the
 * individual property items.
 */
package com.dradara.desktop.properties.view;

import com.dradara.desktop.editors.DisplayPage;
import com.dradara.desktop.editors.PropertyList;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyGroupListView extends ScrollPane{
    private static final Logger LOG = LoggerFactory.getLogger(PropertyGroupListView.class);
    /**
     * Null after clearList; refresh treats null the same as an empty list.
     */
    private PropertyList list;
    private final VBox container;


    public PropertyGroupListView() {
        setFitToWidth(true);
        setMaxHeight(Double.MAX_VALUE);
        
        this.container = new VBox();
        this.container.setPadding(Insets.EMPTY);
        this.container.getChildren().clear();
        container.getStyleClass().add("properties-container");
        
        setContent(this.container);
        setPadding(Insets.EMPTY);
        getStyleClass().add("properties-scroll");
    }
    
    public final void clearList() {
        this.list = null;
        refresh();
    }
    
    public void setList(PropertyList list) {
        this.list = list;
        refresh();
    }
    
    /**
     * Wraps a single page in a new one-item PropertyList; null clears the view.
     */
    public void setList(DisplayPage displayGroup) {
        if (displayGroup == null) {
            clearList();
            return;
        }
        PropertyList list = new PropertyList();
        list.addItem(displayGroup);
        setList(list);
    }
    
    /**
     * Panes to remove or add are collected first and applied after each loop, so the container's
     * children are never changed while they are being iterated.
     */
    private void syncGroupPanes() {
        ArrayList<PropertyGroupPane> remove = new ArrayList<>();
        for (Node node : this.container.getChildren()) {
            if (!(node instanceof PropertyGroupPane)) {
                continue;
            }
            final PropertyGroupPane propGroupPane = (PropertyGroupPane) node;
            boolean exists = false;
            for (DisplayPage dp : this.list) {
                if (propGroupPane.getDisplayGroup() == dp) {
                    exists = true;
                    break;
                }
            }
            
            if (!exists) {
                remove.add(propGroupPane);
            }
        }
        for (PropertyGroupPane propPane : remove) {
            this.container.getChildren().remove(propPane);
        }
        
        ArrayList<PropertyGroupPane> add = new ArrayList<>();
        for (DisplayPage dp : this.list) {
            boolean exists = false;
            for (Node node : this.container.getChildren()) {
                if (!(node instanceof PropertyGroupPane)) {
                    continue;
                }
                final PropertyGroupPane propGroupPane = (PropertyGroupPane) node;
                if (propGroupPane.getDisplayGroup() == dp) {
                    exists = true;
                    // Existing panes are updated in place, so their nodes are kept rather than
                    // rebuilt.
                    propGroupPane.updateItems();
                    break;
                }
            }

            if (!exists) {
                add.add(new PropertyGroupPane(dp));
            }
        }
        for (PropertyGroupPane pane : add) {
            // New panes are appended at the end of the container.
            this.container.getChildren().add(pane);
        }
    }

    public final void refresh() {
        // The lock only serializes concurrent refresh calls on this view; JavaFX still requires
        // scene graph changes to run on the application thread.
        synchronized (this.container) {
            if (this.list == null || this.list.isEmpty()) {
                this.container.getChildren().clear();
            } else {
                syncGroupPanes();
            }
        }
    }
    
}

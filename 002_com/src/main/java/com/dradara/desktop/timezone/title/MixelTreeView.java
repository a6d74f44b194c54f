/*
 * Shows one MixelLayer as a tree and turns the tree's selection into typed properties for the
 * mixel, a container layer, a figure, and any unit. setMixel installs a new MixelTreeItem root and
 * the cell factory, and listens to the mixel's figure and child lists. Any change in either list
 * rebuilds the whole tree, then selects the last item added, or row 0 when nothing was added. Only
 * one mixel is listened to at a time: switching mixels detaches the listeners from the old one.
 */
package com.dradara.desktop.timezone.title;

import com.dradara.desktop.editor.field.figure.ContainerLayer;
import com.dradara.desktop.editor.field.figure.FigureField;
import com.dradara.desktop.editor.field.figure.MixelLayer;
import com.dradara.desktop.editor.field.figure.UnitItem;
import com.dradara.desktop.devicelist.ProjectBrowser;

import java.util.Iterator;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MixelTreeView extends TreeView<UnitItem> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProjectBrowser.class);

    private MixelLayer mixel;
    /**
     * Holds whatever value the selected row has, including the mixel itself.
     */
    private final ObjectProperty<UnitItem> properties;
    /**
     * Holds the selected container layer or figure, but stays null when a MixelLayer row is
     * selected.
     */
    private final ObjectProperty<UnitItem> unit;
    private final ObjectProperty<MixelLayer> mixelSelected;
    private final ObjectProperty<ContainerLayer> layerSelected;
    private final ObjectProperty<FigureField> figureSelected;
    private final ListChangeListener<FigureField> mixelListener;
    private final ListChangeListener<ContainerLayer> layerListener;

    public MixelTreeView() {
        this.properties = new SimpleObjectProperty<>();
        this.unit = new SimpleObjectProperty<>();
        this.mixelSelected = new SimpleObjectProperty<>();
        this.layerSelected = new SimpleObjectProperty<>();
        this.figureSelected = new SimpleObjectProperty<>();
        // Rebuild the tree and select the last added figure
        this.mixelListener = change -> {
            FigureField lastFigure = null;
            // Every change in the batch is walked and the first element of the last added sublist
            // wins; with removals only, lastFigure stays null and selectItem falls back to row 0.
            while (change.next()) {
                if (change.wasAdded()) {
                    lastFigure = change.getAddedSubList().getFirst();
                }
            }
            MixelLayer currentMixel = this.mixel;
            // Clearing first forces a rebuild.
            setMixel(null);
            setMixel(currentMixel);
            // Selection happens after the rebuild because the old tree items were discarded;
            // findItem searches the new tree.
            selectItem((UnitItem) lastFigure);
        };
        // Rebuild the tree and select the last added layer
        this.layerListener = change -> {
            ContainerLayer lastLayer = null;
            while (change.next()) {
                if (change.wasAdded()) {
                    lastLayer = change.getAddedSubList().getFirst();
                }
            }
            MixelLayer currentMixel = this.mixel;
            setMixel(null);
            setMixel(currentMixel);
            selectItem((UnitItem) lastLayer);
        };
        // Each selection change resets all five properties; the type checks run MixelLayer first,
        // then ContainerLayer, then FigureField, so a value sets at most one of the three typed
        // properties.
        getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            UnitItem selectedData = null;
            UnitItem selectedUnit = null;
            MixelLayer selectedMixel = null;
            ContainerLayer selectedLayer = null;
            FigureField selectedFigure = null;
            if (newValue != null) {
                selectedData = newValue.getValue();
                Object itemValue = newValue.getValue();
                if (itemValue instanceof MixelLayer) {
                    selectedMixel = (MixelLayer) itemValue;
                } else {
                    Object itemValue2 = newValue.getValue();
                    if (itemValue2 instanceof ContainerLayer) {
                        selectedLayer = (ContainerLayer) itemValue2;
                        selectedUnit = selectedLayer;
                    } else {
                        Object itemValue3 = newValue.getValue();
                        if (itemValue3 instanceof FigureField) {
                            selectedFigure = (FigureField) itemValue3;
                            selectedUnit = selectedFigure;
                        }
                    }
                }
            }
            // When the selection is cleared (newValue null), every property is set to null.
            this.properties.set(selectedData);
            this.mixelSelected.set(selectedMixel);
            this.layerSelected.set(selectedLayer);
            this.figureSelected.set(selectedFigure);
            this.unit.set(selectedUnit);
        });
    }

    public final MixelLayer getMixel() {
        return this.mixel;
    }

    public final ReadOnlyObjectProperty<UnitItem> propertiesSelectedProperty() {
        return this.properties;
    }

    public final ReadOnlyObjectProperty<UnitItem> unitSelectedProperty() {
        return this.unit;
    }

    public final ReadOnlyObjectProperty<MixelLayer> mixelSelectedProperty() {
        return this.mixelSelected;
    }

    public final ReadOnlyObjectProperty<ContainerLayer> layerSelectedProperty() {
        return this.layerSelected;
    }

    public final ReadOnlyObjectProperty<FigureField> figureSelectedProperty() {
        return this.figureSelected;
    }

    private void clearRoot() {
        setRoot(null);
    }

    /**
     * A call with the current mixel does nothing, which is why the list listeners pass through
     * null first to force a rebuild.
     */
    public final void setMixel(final MixelLayer mixel) {
        if (this.mixel == mixel) {
            return;
        }
        // Listeners are removed from the old mixel before the field changes, so its later edits no
        // longer rebuild this tree.
        if (this.mixel != null) {
            this.mixel.removeFigureListener(this.mixelListener);
            this.mixel.removeChildListener(this.layerListener);
        }
        this.mixel = mixel;

        clearRoot();

        if (mixel == null) {
            return;
        }

        mixel.getVisibilityValues();
        TreeItem<UnitItem> mRoot = getRoot();
        if ((mRoot != null) && !(mRoot instanceof MixelTreeItem)) {
            clearRoot();
        }

        // The cell factory is set on every non-null call, giving each row a MixelTreeCell with its
        // context menu.
        setCellFactory(treeView -> new MixelTreeCell());

        MixelTreeItem root = new MixelTreeItem((UnitItem) mixel);
        setRoot(root);
        root.setExpanded(true);

        // The listeners stay on this mixel until another one is set.
        this.mixel.addFigureListener(this.mixelListener);
        this.mixel.addChildListener(this.layerListener);
    }

    /**
     * Depth-first search that compares values by identity; calling getChildren on each
     * MixelTreeItem makes it build its children, so a search can load the whole subtree.
     */
    private TreeItem<UnitItem> findItem(TreeItem<UnitItem> item, UnitItem unit) {
        if (item.getValue() == unit) {
            return item;
        }
        Iterator<TreeItem<UnitItem>> it = item.getChildren().iterator();
        while (it.hasNext()) {
            TreeItem<UnitItem> child = it.next();
            TreeItem<UnitItem> found = findItem(child, unit);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public final void selectItem(UnitItem unit) {
        TreeItem<UnitItem> root = getRoot();
        // With no tree or no unit, the first row, which is the root mixel, is selected.
        if ((root == null) || (unit == null)) {
            getSelectionModel().select(0);
            return;
        }

        TreeItem<UnitItem> item = findItem(root, unit);
        if (item == null) {
            getSelectionModel().select(0);
        } else {
            // The row index comes from the view's visible rows; every MixelTreeItem here is
            // created expanded, so a found item has a row.
            int row = getRow(item);
            getSelectionModel().select(row);
        }
    }
}

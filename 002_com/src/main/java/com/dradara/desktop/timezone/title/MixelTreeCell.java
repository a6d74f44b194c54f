/*
 * Supplies the per-row cell for the mixel tree: each row shows a formatted title and carries a
 * context menu whose entries depend on whether the row holds a Layer, an ImageFigure or something
 * else. Menu actions read the cell's current item and the page selected in the main window. They
 * then hand the work to that page (export, render with options), to its MixelController (move,
 * remove), or attach a new figure to an indicator layer. One ContextMenu and its items are built
 * once per cell and set up again on each updateItem call, since TreeView reuses cells for
 * different rows.
 */
package com.dradara.desktop.timezone.title;

import com.dradara.layer.ImageFigure;
import com.dradara.layer.Layer;
import com.dradara.layer.Mixel;
import com.dradara.layer.VisibleUnit;
import com.dradara.project.Project;
import com.dradara.clip.indicator.FigureWrap;
import com.dradara.clip.indicator.IndicatorNode;
import com.dradara.desktop.editor.field.figure.UnitItem;
import com.dradara.desktop.editors.DisplayPage;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.renderlog.SourceEditorPage;
import com.dradara.desktop.app.IdentifiedPage;
import com.dradara.desktop.app.MixelHost;
import com.dradara.desktop.mixel.MixelController;
import com.dradara.sdk.IIndicator;
import com.dradara.sdk.Indicator;
import com.dradara.sdk.figures.Figure;

import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeCell;

public final class MixelTreeCell extends TreeCell<UnitItem> {
    public static final String mixelTreeName = "MixelTree";
    public static final String renderAgainKey = "MixelTree.renderAgain";
    private String renderAgainLabel;
    public static final String exportKey = "MixelTree.export";
    private String exportLabel;
    public static final String deleteKey = "MixelTree.delete";
    private String deleteLabel;
    public static final String addFiguresKey = "MixelTree.addFigures";
    private String addFiguresLabel;
    public static final String moveUpKey = "MixelTree.moveUp";
    private String moveUpLabel;
    public static final String moveDownKey = "MixelTree.moveDown";
    private String moveDownLabel;

    /**
     * Built once in the constructor and shared by every item this cell shows, so updateItem must
     * set visibility and disabled state each time or flags left from a previous row carry over to
     * the next.
     */
    private final ContextMenu contextMenu;
    private final Menu addFiguresMenu;
    private final MenuItem exportItem;
    private final MenuItem renderAgainItem;
    private final MenuItem deleteItem;
    private final MenuItem moveUpItem;
    private final MenuItem moveDownItem;

    public MixelTreeCell() {
        this.contextMenu = new ContextMenu();
        // Labels are looked up through localize once, at construction, so each cell keeps the text
        // of the locale active when it was created.
        this.addFiguresMenu = new Menu(localize(addFiguresKey));
        
        this.renderAgainItem = new MenuItem(localize(renderAgainKey));
        // Re-renders the selected layer with null options, and does nothing unless the row holds a
        // Layer and the selected page is a SourceEditorPage.
        this.renderAgainItem.setOnAction(event -> {
            Layer layer = selectedLayer();
            SourceEditorPage page = selectedPageSeed();
            if (layer != null && page != null) {
                page.exportLayerWithOptions(layer, null);
            }
        });
        
        this.exportItem = new MenuItem(localize(exportKey));
        this.exportItem.setOnAction(event -> {
            Layer layer = selectedLayer();
            SourceEditorPage page = selectedPageSeed();
            if (layer != null && page != null) {
                page.exportLayer(layer);
            }
        });
        
        this.moveUpItem = new MenuItem(localize(moveUpKey));
        this.moveUpItem.setOnAction(event -> moveSelected(true));
        
        this.moveDownItem = new MenuItem(localize(moveDownKey));
        this.moveDownItem.setOnAction(event -> moveSelected(false));
        
        this.deleteItem = new MenuItem(localize(deleteKey));
        // Removal goes through the selected page only when it is a MixelHost whose display group
        // is a MixelController; on any other page the click has no effect.
        this.deleteItem.setOnAction(event -> {
            UnitItem item = getItem();
            if (item == null) {
                return;
            }
            IdentifiedPage pageSeed = MainWindow.getInstance().getPageSeedSelected();
            if (pageSeed instanceof MixelHost) {
                DisplayPage display = ((MixelHost) pageSeed).getDisplayGroup();
                if (display instanceof MixelController) {
                    ((MixelController) display).removeItem(item);
                }
            }
        });
        
        // This order is the order shown in the menu; entries are later hidden rather than removed,
        // so this list stays fixed.
        this.contextMenu.getItems().addAll(
            this.addFiguresMenu,
            this.exportItem,
            this.renderAgainItem,
            this.moveUpItem,
            this.moveDownItem,
            this.deleteItem
        );
    }

    @Override
    protected final void updateItem(UnitItem item, boolean empty) {
        super.updateItem(item, empty);
        // Empty rows drop the menu as well as the text, so a right click on blank space opens
        // nothing.
        if (empty || item == null) {
            setText(null);
            setGraphic(null);
            setContextMenu(null);
            return;
        }

        setText(TitleFormatter.formatTitle(item));
        setGraphic(null);
        VisibleUnit unit = item.getUnit();
        if (unit instanceof Layer) {
            Layer layer = (Layer) unit;
            // A layer counts as top-level when its parent is a Mixel, and only those can be
            // exported or rendered again.
            boolean isTop = layer.getParent() instanceof Mixel;
            this.addFiguresMenu.setVisible(true);
            this.exportItem.setVisible(true);
            this.renderAgainItem.setVisible(true);
            this.deleteItem.setVisible(true);
            this.exportItem.setDisable(!isTop);
            // Rendering again also needs render defaults stored in the project settings under the
            // layer's name, as checked by isNameInSettings.
            this.renderAgainItem.setDisable(!isTop || !isNameInSettings(layer));
            // Runs after the visibility flags above, so it can hide the add-figures menu again
            // when the layer offers no figures.
            updateAddFiguresMenu(layer);
            updateMoveButtons(layer.getParent(), layer);
            setContextMenu(this.contextMenu);
            return;
        }

        if (unit instanceof ImageFigure) {
            ImageFigure figure = (ImageFigure) unit;
            // Figures only get the move entries; the other four are hidden but stay in the menu.
            this.addFiguresMenu.setVisible(false);
            this.exportItem.setVisible(false);
            this.renderAgainItem.setVisible(false);
            this.deleteItem.setVisible(false);
            updateMoveButtons((Layer) figure.getParent(), figure);
            setContextMenu(this.contextMenu);
            return;
        }

        // Any other unit type gets no context menu.
        setContextMenu(null);
    }

    /**
     * Finds the unit's position among siblings of the same kind (figures among figures, layers
     * among child layers) and enables a move only where a neighbour exists in that direction.
     */
    private void updateMoveButtons(Layer parent, VisibleUnit unitItem) {
        int index = -1;
        int size = 0;
        if (parent != null) {
            if (unitItem instanceof ImageFigure) {
                index = parent.getFigures().indexOf((ImageFigure) unitItem);
                size = parent.getFigures().size();
            } else if (unitItem instanceof Layer) {
                index = parent.getChilds().indexOf((Layer) unitItem);
                size = parent.getChilds().size();
            }
        }
        
        // Example: with three figures, index 0 disables only up, and index 2 disables only down
        // since 2 >= 3 - 1; a null parent or a unit not in the list leaves index at -1 and
        // disables both.
        this.moveUpItem.setDisable(index <= 0);
        this.moveDownItem.setDisable(index < 0 || index >= size - 1);
    }

    /**
     * Rebuilds the submenu from the plugin figure wraps that fit the layer's indicator, hiding it
     * when the layer is not an IndicatorNode, its indicator is not an Indicator, or no wrap is
     * returned.
     */
    private void updateAddFiguresMenu(final Layer layer) {
        // Clearing first stops entries from the previous row this cell showed from piling up.
        this.addFiguresMenu.getItems().clear();
        if (!(layer instanceof IndicatorNode)) {
            this.addFiguresMenu.setVisible(false);
            return;
        }
        IndicatorNode indicatorNode = (IndicatorNode) layer;
        IIndicator indicator = indicatorNode.getIndicator();
        if (!(indicator instanceof Indicator)) {
            this.addFiguresMenu.setVisible(false);
            return;
        }
        Indicator concreteIndicator = (Indicator) indicator;
        List<FigureWrap> figures = MainWindow.getInstance().getPlagins().getFigureWraps(concreteIndicator);
        if (figures.isEmpty()) {
            this.addFiguresMenu.setVisible(false);
            return;
        }
        for (final FigureWrap figure : figures) {
            MenuItem item = new MenuItem(figure.getFigurePrototype().getTitle());
            // Each entry captures its own node and wrap, so the action still targets this layer
            // after the cell moves on to another row.
            item.setOnAction(event -> addFigureToIndicator(indicatorNode, figure));
            this.addFiguresMenu.getItems().add(item);
        }
        this.addFiguresMenu.setVisible(true);
    }

    /**
     * Creates a new figure from the wrap, attaches it to the node, then refreshes the mixel
     * manager of the selected page when that page is a SourceEditorPage; a null figure from
     * newFigure ends the action with no change.
     */
    private static void addFigureToIndicator(final IndicatorNode node, final FigureWrap wrap) {
        MainWindow mainWindow = MainWindow.getInstance();
        if (node != null && wrap != null) {
            // The indicator type is checked again at click time, since it may differ from when the
            // menu was built.
            if (!(node.getIndicator() instanceof Indicator)) {
                return;
            }
            Figure figure = wrap.newFigure();
            if (figure != null) {
                node.attachFigure(figure);
                IdentifiedPage pageSeed = (IdentifiedPage) mainWindow.getTabPaneManager().getTabPaneSeed().selectedPageSeedProperty().get();
                if (pageSeed instanceof SourceEditorPage) {
                    ((SourceEditorPage) pageSeed).getMixelManager().refresh();
                }
            }
        }
    }

    private static boolean hasLayerParent(Layer layer) {
        return layer.getParent() instanceof Mixel;
    }

    /**
     * False when no project is open; otherwise asks the project settings whether render defaults
     * exist for the layer's current name.
     */
    private static boolean isNameInSettings(Layer layer) {
        Project project = MainWindow.getInstance().getProject();
        return project != null
                && project.getSettings().hasRenderDefaults(layer.getName().get());
    }

    private void renderAgain() {
        Layer layer = selectedLayer();
        SourceEditorPage page = selectedPageSeed();
        if (layer != null && page != null) {
            page.exportLayerWithOptions(layer, null);
        }
    }

    private void exportSelected() {
        Layer layer = selectedLayer();
        SourceEditorPage page = selectedPageSeed();
        if (layer != null && page != null) {
            page.exportLayer(layer);
        }
    }

    private void deleteSelected() {
        UnitItem item = getItem();
        if (item == null) {
            return;
        }
        IdentifiedPage pageSeed = MainWindow.getInstance().getPageSeedSelected();
        if (pageSeed instanceof MixelHost) {
            DisplayPage display = ((MixelHost) pageSeed).getDisplayGroup();
            if (display instanceof MixelController) {
                ((MixelController) display).removeItem(item);
            }
        }
    }

    /**
     * Same routing as delete: the selected page must be a MixelHost with a MixelController display
     * group, which then moves the item one place up or down.
     */
    private void moveSelected(boolean up) {
        UnitItem item = getItem();
        if (item == null) {
            return;
        }
        IdentifiedPage pageSeed = MainWindow.getInstance().getPageSeedSelected();
        if (pageSeed instanceof MixelHost) {
            DisplayPage display = ((MixelHost) pageSeed).getDisplayGroup();
            if (display instanceof MixelController) {
                if (up) {
                    ((MixelController) display).moveUp(item);
                } else {
                    ((MixelController) display).moveDown(item);
                }
            }
        }
    }

    /**
     * Returns null unless the cell holds an item whose unit is a Layer, which is what gates the
     * export and render actions.
     */
    private Layer selectedLayer() {
        UnitItem item = getItem();
        if (item != null && item.getUnit() instanceof Layer) {
            return (Layer) item.getUnit();
        }
        return null;
    }

    /**
     * Null when the selected page is not a SourceEditorPage, so callers check before use.
     */
    private static SourceEditorPage selectedPageSeed() {
        IdentifiedPage pageSeed = MainWindow.getInstance().getPageSeedSelected();
        return pageSeed instanceof SourceEditorPage ? (SourceEditorPage) pageSeed : null;
    }

    /**
     * Reads the text for a key from the main window's localized resources.
     */
    private static String localize(String key) {
        return MainWindow.getInstance().getLocalized().getString(key);
    }
}

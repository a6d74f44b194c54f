/*
 * Mirrors a Layer's image figures and child layers as a tree of editor items. Two observable
 * lists, one of FigureField and one of ContainerLayer, are kept holding the same members in the
 * same order as the unit's own lists, matched by reference, and syncWithUnit repeats this down the
 * whole tree. The position, size and title editors are built lazily on first request. rebuild
 * assembles the property groups as title, visibility headers, the subclass init hook, then the
 * default headers. Parent, edit listener and list change listeners are pushed from a node to every
 * figure and child it holds at the time of the call, so calling them on the root reaches the whole
 * current tree.
 */
package com.dradara.desktop.editor.field.figure;

import com.dradara.clip.indicator.IndicatorNode;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.editors.DisplayGroup;
import com.dradara.desktop.editors.DisplayGroupList;
import com.dradara.desktop.editors.EditListener;
import com.dradara.desktop.editors.PointOption;
import com.dradara.desktop.editors.SizeEditor;
import com.dradara.desktop.editors.StringOption;
import com.dradara.desktop.editors.ValueEditor;
import com.dradara.desktop.editors.ValueGroupEditor;
import com.dradara.layer.ImageFigure;
import com.dradara.layer.Layer;

import java.util.ArrayList;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ContainerLayer<T extends Layer> extends UnitItem<T> {
    private static final Logger LOG = LoggerFactory.getLogger(ContainerLayer.class);
    protected static final String LAYER_PROPERTY = "Properties.Layer";
    public static final String HEADER_LAYER_PROPERTY = "Properties.Header.Layer";
    private ReadOnlyStringProperty headerLayer;
    public static final String LAYER_TITLE_PROPERTY = "Properties.Layer.title";
    private ReadOnlyStringProperty titleLayer;
    private StringOption titleDisplay;

    /**
     * Rebuilt by syncFigures to hold one FigureField per figure of the unit, in the unit's order.
     */
    private final ObservableList<FigureField> figures = FXCollections.observableArrayList();
    /**
     * Rebuilt by syncChilds to hold one item per child layer of the unit, each created through
     * createLayer.
     */
    private final ObservableList<ContainerLayer> childs = FXCollections.observableArrayList();

    private PointOption positionDisplay;
    private SizeEditor sizeDisplay;


    /**
     * The tree below this item is built right away by syncWithUnit. Where a subclass overrides
     * that method, the override runs before the subclass's own field initializers.
     */
    public ContainerLayer(MixelTitleKeys owner, T unit) {
        super(owner, unit);
        syncWithUnit();
    }

    /**
     * Created on first call from the localization key and cached for later calls.
     */
    public ReadOnlyStringProperty headerLayerProperty() {
        if (headerLayer == null) {
            headerLayer = localizedProperty(HEADER_LAYER_PROPERTY);
        }
        return headerLayer;
    }

    public ObservableList<FigureField> getFigures() {
        return figures;
    }

    public ObservableList<ContainerLayer> getChilds() {
        return childs;
    }

    /**
     * Wraps the object getPositionInParent returns at the first call, and the same editor is
     * returned afterwards.
     */
    public PointOption getPositionInParentDisplay() {
        if (positionDisplay == null) {
            positionDisplay = new PointOption(this.getUnit().getPositionInParent());
        }
        return positionDisplay;
    }

    public SizeEditor getSizeDisplay() {
        if (sizeDisplay == null) {
            sizeDisplay = new SizeEditor(this.getUnit().getSize());
        }
        return sizeDisplay;
    }

    public ReadOnlyStringProperty titleLabelProperty() {
        if (titleLayer == null) {
            titleLayer = localizedProperty(LAYER_TITLE_PROPERTY);
        }
        return titleLayer;
    }

    public StringOption getTitleDisplay() {
        if (titleDisplay == null) {
            // The title text is handed over as a method reference to getDisplayTitle instead of as
            // a fixed string.
            titleDisplay = new StringOption(getUnit(), this::getDisplayTitle);
            titleDisplay.setTitle(titleLabelProperty());
        }
        return titleDisplay;
    }

    // title followed by the first (up to) six characters of the unit's uid
    public String getDisplayTitle() {
        String uid = this.getUnit().getUid();
        // For a title of Layer and a uid of a1b2c3d4e5 this gives Layer #a1b2c3. A uid of ab gives
        // Layer #ab, since Math.min keeps the substring end inside the string.
        return titleProperty().get() + " #" + uid.substring(0, Math.min(6, uid.length()));
    }

    @Override
    protected ValueEditor[] createHeaders(T unit) {
        // Header order is position values, then size values, then whatever the superclass returns.
        ValueEditor[] values = super.createHeaders(unit);
        return ValueGroupEditor.concat(
                getPositionInParentDisplay().getValues(),
                getSizeDisplay().getValues(),
                values
        );
    }

    public ValueEditor[] getVisibilityValues() {
        return ValueGroupEditor.concat(
                getVisibleDisplay().getValues(),
                getTransparencyDisplay().getValues()
        );
    }

    /**
     * Final, so every subclass gets the same single-group title list. Both this rebuild and
     * MixelLayer's call it first.
     */
    protected final void addTitleItem() {
        DisplayGroup titleDisplayGroup = new DisplayGroup(getTitleDisplay().getValues());
        DisplayGroupList groupList = new DisplayGroupList();
        groupList.add(titleDisplayGroup);
        addGroup(groupList);
    }

    /**
     * The unit argument is not read here. The group shows visibility and transparency under the
     * localized layer header.
     */
    protected void addHeaders(T unit) {
        ValueEditor[] visibilityValues = getVisibilityValues();
        DisplayGroup displayGroup = new DisplayGroup(visibilityValues);
        displayGroup.setHeaderProperty(headerLayerProperty());
        DisplayGroupList groupList = new DisplayGroupList();
        groupList.add(displayGroup);
        addGroup(groupList);
    }

    /**
     * Empty hook for subclasses. rebuild calls it after the title and header groups and before
     * addDefaultHeaders.
     */
    protected void init(T unit) {

    }

    @Override
    protected void rebuild(T unit) {
        // The visibility headers come before init, the layout headers after it.
        addTitleItem();
        addHeaders(unit);
        init(unit);
        addDefaultHeaders(unit);
    }

    @Override
    public void setParent(UnitItem parent) {
        // After this item's own link is set, every figure and child is pointed at this item. Since
        // child items run this same method, one call re-links the whole subtree beneath it.
        super.setParent(parent);
        for (UnitItem figure : getFigures()) {
            figure.setParent(this);
        }
        for (UnitItem child : getChilds()) {
            child.setParent(this);
        }
    }

    /**
     * Depth-first search by reference through the child layers only, not the figures. It returns
     * this item on a match, else the first match in child order, else null.
     */
    public final ContainerLayer findByUnit(Layer unit) {
        if (unit == getUnit()) return this;
        for (ContainerLayer child : getChilds()) {
            ContainerLayer ret = child.findByUnit(unit);
            if (ret != null) return ret;
        }
        return null;
    }

    @Override
    public void setListener(EditListener listener) {
        // Reaches only the figures and children present now. Items added later by a sync do not
        // get the listener from this call.
        super.setListener(listener);
        for (FigureField figure : getFigures()) {
            figure.setListener(listener);
        }
        for (ContainerLayer child : getChilds()) {
            child.setListener(listener);
        }
    }

    /**
     * Holds the listeners added through addFigureListener. figureChangeListener is the one
     * listener placed on the figures list, and it hands every change to each of these in the order
     * they were added.
     */
    private final ArrayList<ListChangeListener<FigureField>> figureListeners = new ArrayList<>();
    private final ListChangeListener<FigureField> figureChangeListener = change -> {
        for (ListChangeListener<FigureField> listener : figureListeners) {
            listener.onChanged(change);
        }
    };
    private void notifyFigureChange(ListChangeListener.Change<? extends FigureField> change) {
        for (ListChangeListener listener : figureListeners) {
            listener.onChanged(change);
        }
    }

    /**
     * Same fan-out arrangement as for figures, applied to the list of child items.
     */
    private final ArrayList<ListChangeListener<ContainerLayer>> childListeners = new ArrayList<>();
    private final ListChangeListener<ContainerLayer> childChangeListener = change -> {
        for (ListChangeListener<ContainerLayer> listener : childListeners) {
            listener.onChanged(change);
        }
    };
    private void notifyChildChange(ListChangeListener.Change<? extends ContainerLayer> change) {
        for (ListChangeListener listener : childListeners) {
            listener.onChanged(change);
        }
    }

    public final void addChildListener(ListChangeListener<ContainerLayer> listener) {
        // Removing before adding keeps exactly one forwarding listener on the list however often
        // this is called. The same pattern keeps a listener from being stored twice and moves a
        // repeated one to the end.
        childs.removeListener(childChangeListener);
        childs.addListener(childChangeListener);
        childListeners.remove(listener);
        childListeners.add(listener);
        // Each current child forwards its own child-list changes to the same listener, so one
        // listener on the root hears changes at every existing level.
        for (ContainerLayer child : getChilds()) {
            child.addChildListener(listener);
        }
    }

    public final void addFigureListener(ListChangeListener<FigureField> listener) {
        // Same once-only registration as addChildListener, but for the figures list. The recursion
        // still follows child layers, since those hold the nested figure lists.
        figures.removeListener(figureChangeListener);
        figures.addListener(figureChangeListener);
        figureListeners.remove(listener);
        figureListeners.add(listener);
        for (ContainerLayer child : getChilds()) {
            child.addFigureListener(listener);
        }
    }

    public final void removeChildListener(ListChangeListener<ContainerLayer> listener) {
        // The forwarding listener stays on the list. With this listener gone from childListeners,
        // it simply has one fewer target.
        childListeners.remove(listener);
        for (ContainerLayer child : getChilds()) {
            child.removeChildListener(listener);
        }
    }

    public final void removeFigureListener(ListChangeListener<FigureField> listener) {
        figureListeners.remove(listener);
        for (ContainerLayer child : getChilds()) {
            child.removeFigureListener(listener);
        }
    }

    private void syncFigures() {
        // Makes three passes against the unit's figures, all comparing by reference: drop stale
        // fields, add missing ones, then reorder. Example: unit figures A, B, C and fields for B,
        // X, A. The first pass drops X, the second appends a field for C giving B, A, C, and the
        // third builds A, B, C and calls setAll.
        Layer unitLayer = getUnit();
        // remove figureField, for removed layer-figure
        ArrayList<FigureField> remove = new ArrayList<>();
        for (FigureField figureField : getFigures()) {
            boolean cont = false;
            for(ImageFigure layerFigure : unitLayer.getFigures()) {
                if (figureField.getUnit() != layerFigure) continue;
                cont = true;
                break;
            }
            if (!cont) {
                remove.add(figureField);
            }
        }
        for (FigureField figureField : remove) {
            getFigures().remove(figureField);
        }

        // insert figureField, for added layer-figure
        ArrayList<FigureField> insert = new ArrayList<>();
        for (ImageFigure layerFigure : unitLayer.getFigures()) {
            boolean cont = false;
            for (FigureField figureField : getFigures()) {
                if (figureField.getUnit() != layerFigure) continue;
                cont = true;
                break;
            }
            if (!cont) {
                // New fields are appended at the end, and the ordering pass below fixes their
                // place.
                insert.add(FigureField.create(getOwner(), layerFigure));
            }
        }
        for (FigureField figureField : insert) {
            getFigures().add(figureField);
        }
        // sync sorted order
        ArrayList<FigureField> figures = new ArrayList<>();
        // Takes the first field matching each unit figure, so a figure listed twice in the unit
        // yields the same field twice here.
        for (ImageFigure layerFigure : unitLayer.getFigures()) {
            for (FigureField figureField : getFigures()) {
                if (figureField.getUnit() != layerFigure) continue;
                figures.add(figureField);
                break;
            }
        }
        // List equality compares element by element, so setAll, and the change event it fires,
        // happens only when the order really differs. Each remove and add above has already fired
        // its own event.
        if (!figures.equals(getFigures())) {
            getFigures().setAll(figures);
        }
    }

    private void syncChilds() {
        // Runs the same three passes as syncFigures, for child layers, with new child items coming
        // from createLayer.
        Layer unitLayer = getUnit();
        // remove child, for removed layer-child
        ArrayList<ContainerLayer> remove = new ArrayList<>();
        for (ContainerLayer child : getChilds()) {
            boolean cont = false;
            for(Layer layerChild : unitLayer.getChilds()) {
                if (child.getUnit() != layerChild) continue;
                cont = true;
                break;
            }
            if (!cont) {
                remove.add(child);
            }
        }
        for (ContainerLayer child : remove) {
            getChilds().remove(child);
        }

        // insert child, for added layer-child
        ArrayList<ContainerLayer> insert = new ArrayList<>();
        for (Layer layerChild : unitLayer.getChilds()) {
            boolean cont = false;
            for (ContainerLayer child : getChilds()) {
                if (child.getUnit() != layerChild) continue;
                cont = true;
                break;
            }
            if (!cont) {
                // The new item's constructor syncs its own figures and children before it is
                // inserted.
                ContainerLayer containerLayer = createLayer(getOwner(), layerChild);
                insert.add(containerLayer);
            }
        }
        for (ContainerLayer child : insert) {
            getChilds().add(child);
        }

        // sync sorted order
        ArrayList<ContainerLayer> sorted = new ArrayList<>();
        for (Layer layerChild : unitLayer.getChilds()) {
            for (ContainerLayer child : getChilds()) {
                if (child.getUnit() != layerChild) continue;
                sorted.add(child);
                break;
            }
        }
        if (!sorted.equals(getChilds())) {
            getChilds().setAll(sorted);
        }
    }

    public void syncWithUnit() {
        syncFigures();
        syncChilds();
        // Children are synced after this node's lists are settled. Newly created children are
        // therefore walked twice, once in their constructor and once by this loop.
        for (ContainerLayer child : getChilds()) {
            child.syncWithUnit();
        }
    }

    private static ContainerLayer createLayer(MixelTitleKeys owner, Layer unit) {
        MainWindow.getInstance().getProject();
        ContainerLayer containerLayer;
        // IndicatorNode units get an IndicatorField. Any other layer type gets an
        // UnknownLayerItem, and its class is logged as an error.
        if (unit instanceof IndicatorNode) {
            containerLayer = new IndicatorField(owner, (IndicatorNode) unit);
        } else {
            containerLayer = new UnknownLayerItem(owner, unit);
            LOG.error("Unknown layer child class: {}", unit.getClass());
        }
        return containerLayer;
    }


}

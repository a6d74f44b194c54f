/*
 * Controller for the mixel layer tree shown as property items. It keeps the selected item as an
 * observable property whose listener hands the selected unit, or null, to the source node group as
 * its tool. It also adds, removes and reorders child layers and figures in the unit tree,
 * following each change with syncWithUnit so the items match the units again. New units go under
 * the selected layer, under the parent of a selected figure, or under the mixel root.
 */
package com.dradara.desktop.mixel;

import com.dradara.desktop.SourceNodeGroup;
import com.dradara.desktop.editor.field.figure.MixelLayer;
import com.dradara.desktop.editor.field.figure.MixelTitleKeys;
import com.dradara.desktop.editor.field.figure.UnitItem;
import com.dradara.desktop.layers2.GroupElement;
import com.dradara.clip.ClipState;
import com.dradara.clip.indicator.IndicatorNode;
import com.dradara.plugin.indicator.IndicatorWrap;
import com.dradara.layer.ImageFigure;
import com.dradara.layer.Layer;
import com.dradara.layer.VisibleUnit;
import com.dradara.project.Project;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class MixelController extends MixelLayer {

	private final ObjectProperty<UnitItem> selectedItem = new SimpleObjectProperty<>();

	private final Project project;

	public MixelController(Project project, MixelTitleKeys owner, SourceNodeGroup sourceNodeGroup) {
		super(owner, sourceNodeGroup);
		this.project = project;

		selectedItem.addListener((observable, oldValue, selected) -> {
			VisibleUnit unit = null;
			if (selected != null) {
				unit = selected.getUnit();
			}
			sourceNodeGroup.setTool(unit);
		});
	}

	public Project getProject() {
		return project;
	}

	public ClipState getPlayer() {
		// Throws ClassCastException if the mixel's player is not a ClipState.
		return (ClipState) getMixel().getPlayer();
	}

	/////// codestart-section: Selection Layer.Figure ///////

	///////// start-section: variables /////////
	public ObjectProperty<UnitItem> selectedItemProperty() {
		return selectedItem;
	}

	public UnitItem getSelected() {
		return selectedItemProperty().get();
	}

	public VisibleUnit getSelectedLayer() {
		if (getSelected() == null) {
			return null;
		}
		return getSelected().getUnit();
	}
	///////// end-section: variables /////////

	public final void setSelected(UnitItem layer) {
		selectedItemProperty().set(layer);
	}

	/**
	 * Brings the items in line with the layers changed outside this controller, and shows their
	 * current values.
	 */
	public final void refresh() {
		syncWithUnit();
		refreshAll();
	}

	@SuppressWarnings("unused")
	private void selectLayer(Layer layer) {
		// Compares by identity, so picking the layer already selected leaves the selection, and
		// its listener, untouched.
		if (getSelectedLayer() == layer) {
			// no need reselect
			return;
		}
		setSelected(findByUnit(layer));
	}

	private void syncFigures() {
		// Clearing the selection makes the listener set the tool to null.
		setSelected((UnitItem) null);
	}

	private static void syncChilds() {

	}
	/////// codeend-section: Selection Layer.Figure ///////

	/////// codestart-section: Factory UnitProperties ///////

	@SuppressWarnings("unchecked")
	public final GroupElement createDisplay(Class displayType) {
		final ClipState clipState = getPlayer();

		// Only GroupElement is built; any other class throws, and a null class fails on getName.
		if (GroupElement.class.equals(displayType)) {
			return new GroupElement(clipState);
		}
		throw new IllegalArgumentException("Layer " + displayType.getName() + " not defined");
	}

	public final void addChild(Layer obj) {
		if (obj == null) {
			return;
		}
		final Layer mixel = getMixel();

		// New children go under the selected unit, or the mixel root when nothing is selected; a
		// selected figure resolves to its parent layer.
		Layer parent = mixel;
		if (selectedItemProperty().get() != null) {
			VisibleUnit unit = selectedItemProperty().get().getUnit();
			if (unit instanceof ImageFigure) {
				unit = unit.getParent();
			}
			// If the resolved unit is not a Layer, the mixel root stays the parent.
			if (unit instanceof Layer) {
				parent = (Layer) unit;
			}
		}
		parent.getChilds().add(obj);

		// apply default layout //
		obj.applyAutoLayout();

		syncWithUnit();
	}

	private void addFigure(ImageFigure obj) {
		// Resolves the parent as addChild does, but adds to the parent's figure list instead of
		// its child layers.
		Layer mixel = getMixel();

		UnitItem selectedItem = selectedItemProperty().get();
		if (selectedItem != null) {
			VisibleUnit unit = selectedItem.getUnit();
			if (unit instanceof ImageFigure) {
				getVisibilityValues();
				unit = unit.getParent();
			}
			if (unit instanceof Layer) {
				mixel = (Layer) unit;
			}
		}

		mixel.getFigures().add(obj);

		syncWithUnit();
	}

	private GroupElement createAndAdd(Class displayType) {
		// The new element goes wherever addChild places it under the current selection.
		GroupElement element = createDisplay(displayType);

		addChild(element);

		return element;
	}

	private void addIndicator(IndicatorWrap indicatorWrap) {
		if (indicatorWrap == null) {
			return;
		}
		final ClipState clipState = getPlayer();
		// With no wrapper or no ClipState nothing is created; otherwise the node follows the
		// addChild parent rules.
		if (clipState == null) {
			return;
		}

		IndicatorNode node = new IndicatorNode(clipState, indicatorWrap);
		addChild(node);
	}
	/////// codeend-section: Factory UnitProperties ///////

	public final void removeItem(UnitItem item) {
		if (item == null) {
			return;
		}

		getMixel().setParent(null);

		VisibleUnit unit = item.getUnit();
		// A unit with no parent, such as the root, cannot be removed, and the call does nothing.
		if (unit.getParent() == null) {
			return;
		}

		// The parent is cast to Layer; figures leave its figure list and layers leave its child
		// list, while other kinds stay in place but syncWithUnit still runs.
		Layer layer = (Layer) unit.getParent();

		if (unit instanceof ImageFigure) {
			layer.getFigures().remove((ImageFigure) unit);
		} else if (unit instanceof Layer) {
			layer.getChilds().remove((Layer) unit);
		}
		syncWithUnit();
	}

	/////// codestart-section: Helper Layer.Figure ///////

	public final void moveUp(UnitItem item) {
		moveItem(item, true);
	}

	public final void moveDown(UnitItem item) {
		moveItem(item, false);
	}

	private void moveItem(UnitItem item, boolean up) {
		if (item == null) {
			return;
		}

		getMixel().setParent(null);

		VisibleUnit unit = item.getUnit();
		if (unit.getParent() == null) {
			return;
		}

		Layer layer = (Layer) unit.getParent();

		// Holds whether the list reported a move; when false, nothing is resynced or reselected.
		boolean result;
		if (unit instanceof ImageFigure) {
			if (up) {
				result = layer.getFigures().moveUp((ImageFigure) unit);
			} else {
				result = layer.getFigures().moveDown((ImageFigure) unit);
			}
			// An IndicatorNode regenerates its default name only when one of its figures actually
			// moved.
			if (result && layer instanceof IndicatorNode) {
				((IndicatorNode) layer).makeDefaultName();
			}
		} else if (unit instanceof Layer) {
			if (up) {
				result = layer.getChilds().moveUp((Layer) unit);
			} else {
				result = layer.getChilds().moveDown((Layer) unit);
			}
		} else {
			result = false;
		}
		if (result) {
			syncWithUnit();
			// The moved item is selected again after the resync, replacing any other selection.
			setSelected(item);
		}
	}
	/////// codeend-section: Helper Layer.Figure ///////


}

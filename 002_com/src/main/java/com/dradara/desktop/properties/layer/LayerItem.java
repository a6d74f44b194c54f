/*
 * Property page for a canvas panel. The constructor builds a single layout group holding the
 * panel's layout editors followed by its selected-flag editor, titled by the localized layer
 * layout text, and adds it in its own group list.
 */
package com.dradara.desktop.properties.layer;

import com.dradara.desktop.editors.BooleanOption;
import com.dradara.desktop.editors.DisplayGroup;
import com.dradara.desktop.editors.DisplayGroupList;
import com.dradara.desktop.editors.LayoutOption;
import com.dradara.desktop.editors.ValueEditor;
import com.dradara.desktop.editors.ValueGroupEditor;
import com.dradara.desktop.app.LocalizedStrings;
import com.dradara.desktop.canvas.Panel;

import javafx.beans.property.ReadOnlyStringProperty;

public abstract class LayerItem extends AbstractPropertyItem {

	protected static final String LAYER_KEY = "Layer";
	/**
	 * Resolves to Layer.layout.
	 */
	protected static final String LAYER_LAYOUT_KEY = LAYER_KEY + ".layout";

	private final ReadOnlyStringProperty layoutTitle;
	private final Panel layer;
	private final BooleanOption selectedDisplay;

	protected LayerItem(LocalizedStrings owner, Panel layer) {
		super(owner);
		this.layer = layer;

		this.layoutTitle = localizedProperty(LAYER_LAYOUT_KEY);

		LayoutOption layoutEditor = new LayoutOption(layer.getLayout());

		// Kept in a field so that getSelectedDisplay and setSelected reach the same option the
		// group shows.
		this.selectedDisplay = new BooleanOption(layer.getSelected());

		ValueEditor[] values = ValueGroupEditor.concat(layoutEditor.getValues(), selectedDisplay.getValues());
		DisplayGroup groupLayout = new DisplayGroup(values, layoutTitle);

		DisplayGroupList list = new DisplayGroupList();
		list.add(groupLayout);

		addGroup(list);
	}

	public Panel getLayer() {
		return layer;
	}

	public BooleanOption getSelectedDisplay() {
		return selectedDisplay;
	}

	/**
	 * Writes through the option's display value, the one shown in the layout group.
	 */
	private void setSelected(boolean s) {
		getSelectedDisplay().getDisplay().set(s);
	}
}

/*
 * Combines a PointOption for the layout's position and a SizeEditor for its size into one group.
 * Its states and its editors are the two parts' lists joined in that order, position first, so the
 * position editors come before the size editors.
 */
package com.dradara.desktop.editors;

import org.cydebex.core.state.Layout;
import org.cydebex.core.state.StateList;

public final class LayoutOption extends ValueGroupEditor {

	private final Layout layout;

	private final PointOption positionDisplay;
	private final SizeEditor sizeDisplay;

	public LayoutOption(Layout layout) {
		super();
		this.layout = layout;
		positionDisplay = new PointOption(layout.getPosition());
		sizeDisplay = new SizeEditor(layout.getSize());
	}

	public final PointOption getPositionDisplay() {
		return positionDisplay;
	}

	public final SizeEditor getSizeDisplay() {
		return sizeDisplay;
	}

	@Override
	protected final StateList createStates() {
		return new StateList(getPositionDisplay().createStates(), getSizeDisplay().createStates());
	}

	@Override
	protected final ValueEditor[] createEditors() {
		return concat(getPositionDisplay().createEditors(), getSizeDisplay().createEditors());
	}
}

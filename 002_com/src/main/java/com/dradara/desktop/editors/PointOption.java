/*
 * Edits a Point's x and y as two integer spinner editors titled by the localized texts for xKey
 * and yKey. Both editors read and write the shared Point directly, one coordinate each. The group
 * reports the Point as its single state, so a write from either editor changes that same object.
 */
package com.dradara.desktop.editors;

import javafx.beans.property.ReadOnlyStringProperty;

import org.cydebex.core.state.Point;
import org.cydebex.core.state.StateList;

public class PointOption extends ValueGroupEditor {

	public static final String xKey = "X";
	private final XDisplay xDisplay;

	public static final String yKey = "Y";
	private final YDisplay yDisplay;

	private final Point point;

	public PointOption(Point point) {
		super();
		this.point = point;
		xDisplay = new XDisplay();
		yDisplay = new YDisplay();
	}

	public Point getPointValue() {
		return point;
	}

	public XDisplay getXValueDisplay() {
		return xDisplay;
	}

	public YDisplay getYValueDisplay() {
		return yDisplay;
	}

	@Override
	protected final StateList createStates() {
		return new StateList(getPointValue());
	}

	@Override
	protected final ValueEditor[] createEditors() {
		return new ValueEditor[] { getXValueDisplay(), getYValueDisplay() };
	}

	public class XDisplay extends IntegerSpinnerEditor {

		@Override
		protected final ReadOnlyStringProperty createTitle() {
			return PointOption.this.localizedProperty(xKey);
		}

		private Integer notifyListener() {
			// Reads the coordinate through getXInt, so the spinner is given a whole value.
			return getPointValue().getXInt();
		}

		private void writeX(Integer value) {
			getPointValue().setX(value);
		}

		@Override
		public Class<?> getType() {
			return Integer.class;
		}

		@Override
		protected final void setRawValue(Integer value) {
			// Passes the value to setX as it is, with no clamping.
			writeX((Integer) value);
		}

		@Override
		protected final Integer getRawValue() {
			return notifyListener();
		}
	}

	public class YDisplay extends IntegerSpinnerEditor {

		@Override
		protected final ReadOnlyStringProperty createTitle() {
			return PointOption.this.localizedProperty(yKey);
		}

		private Integer notifyListener() {
			// Same pattern as XDisplay, applied to the y coordinate.
			return getPointValue().getYInt();
		}

		private void writeY(Integer value) {
			getPointValue().setY(value);
		}

		@Override
		public Class<?> getType() {
			return Integer.class;
		}

		@Override
		protected final void setRawValue(Integer value) {
			// Writes only y and leaves x as it is.
			writeY((Integer) value);
		}

		@Override
		protected final Integer getRawValue() {
			return notifyListener();
		}
	}
}

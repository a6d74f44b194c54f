/*
 * Edits a ZoomState's zoom level with a whole-number JavaFX Slider. The title and tooltip are
 * localized lazily on first request unless set beforehand, and the display uses them as its own
 * title and tooltip. Slider moves are rounded and written to the state at once.
 */
package com.dradara.desktop.editors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Slider;

import com.dradara.geo.state.ZoomState;

import org.cydebex.core.state.StateList;

/**
 * Editor group for a single zoom level, shown as one slider bound to the given ZoomState state.
 */
public final class ZoomOption extends ValueGroupEditor {

	public static final String zoomKey = "Geo.Zoom";
	public static final String titleKey = zoomKey+".title";
	private ReadOnlyStringProperty title;
	
	public static final String tooltipKey = zoomKey+".tooltip";
	private ReadOnlyStringProperty tooltip;

	private final ZoomState value;
	private final ZoomSliderDisplay display;

	public ZoomOption(ZoomState value) {
		this.value = value;
		display = new ZoomSliderDisplay();
	}

	public final ReadOnlyStringProperty getTitle() {
		// Built on the first call and then cached; a title given by setTitle before that call is
		// used instead, and one set afterwards replaces the cached property for later callers.
		if (title == null) title = localizedProperty(titleKey);
		return title;
	}

	public final void setTitle(ReadOnlyStringProperty title) {
		this.title = title;
	}

	public final ReadOnlyStringProperty getTooltip() {
		if (tooltip == null) tooltip = localizedProperty(tooltipKey);
		return tooltip;
	}

	public final void setTooltip(ReadOnlyStringProperty tooltip) {
		this.tooltip = tooltip;
	}

	public final ZoomState getValue() {
		return value;
	}

	public final ZoomSliderDisplay getDisplay() {
		return display;
	}

	@Override
	protected final StateList createStates() {
		return new StateList(getValue());
	}

	@Override
	protected final ValueEditor[] createEditors() {
		return new ValueEditor[] { getDisplay() };
	}

	public class ZoomSliderDisplay extends ValueEditor {

		@Override
		protected final ReadOnlyStringProperty createTitle() {
			return ZoomOption.this.getTitle();
		}

		@Override
		protected final ReadOnlyStringProperty createTooltip() {
			return ZoomOption.this.getTooltip();

		}

		private Double notifyListener() {
			return (double) ZoomOption.this.getValue().getZoom();
		}

		private void setSliderValue(Double sliderValue) {
			// Rounds to the nearest whole level, so 12.5 becomes 13 and 12.4 becomes 12.
			int level = (int) Math.round(sliderValue);
			ZoomOption.this.getValue().setZoom(level);
		}

		@Override
		public Class<?> getType() {
			return Integer.class;
		}

		@Override
		protected final Node createEditor() {

			final Slider slider;
			// The slider runs from 8 to 19 and starts at the state's current zoom.
			slider = new Slider(8, 19, ZoomOption.this.getValue().getZoom());
			slider.setPrefHeight(30);
			slider.setBlockIncrement(1);
			slider.setMajorTickUnit(1);
			slider.setMinorTickCount(0);
			slider.setSnapToTicks(true);
			slider.setShowTickLabels(false);
			slider.adjustValue(0);

			final ObjectProperty<Double> val;
			val = new SimpleObjectProperty<Double>();

			slider.valueProperty().addListener((observable,oldVal,newVal) -> {
				// snap to whole zoom levels
				double rounded = Math.round(newVal == null ? 0 : ((Double) newVal).doubleValue());
				slider.adjustValue(rounded);
				val.set(rounded);
				setSliderValue(rounded);
			});

			// Set after the listener is attached, so a change here also goes through the rounding
			// and writes the rounded level back to the state.
			slider.setValue(notifyListener());
			return slider;
		}

		@Override
		protected final void setRawValue(Object value) {
			// Expects a Double, the same type getRawValue returns; the level is rounded before it
			// is stored.
			setSliderValue((Double) value);
		}

		@Override
		protected final Object getRawValue() {
			return notifyListener();
		}
	}
}

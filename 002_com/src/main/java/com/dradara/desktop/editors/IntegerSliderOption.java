/*
 * Edits an IntegerProperty with a JavaFX Slider whose range is the property's min and max. Slider
 * moves are rounded to whole numbers and written to the property at once. The property's UI
 * listener only keeps the slider's disabled flag in step, not its position. The group's state is
 * the property's live state.
 */
package com.dradara.desktop.editors;

import com.dradara.sdk.properties.IntegerProperty;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Node;
import javafx.scene.control.Slider;

import org.cydebex.core.state.StateList;

public final class IntegerSliderOption extends ValueGroupEditor {

	private final IntegerProperty property;
	private final IntegerSliderDisplay display;

	public IntegerSliderOption(IntegerProperty property) {
		super();
		this.property = property;
		display = new IntegerSliderDisplay();
	}

	public final ReadOnlyStringProperty getTitle() {
		return new SimpleStringProperty(property.getTitle());
	}

	@Override
	protected final StateList createStates() {
		return new StateList(property.getLiveState());
	}

	@Override
	protected final ValueEditor[] createEditors() {
		return new ValueEditor[] { display };
	}

	public final class IntegerSliderDisplay extends ValueEditor {
		@Override
		protected final ReadOnlyStringProperty createTitle() {
			return IntegerSliderOption.this.getTitle();
		}

		private Double notifyListener() {
			// Widens the property value to a double because the slider and getRawValue both work
			// in doubles.
			return (double) property.get();
		}

		private void writeSliderValue(Double sliderValue) {
			int value = (int) Math.round(sliderValue);
			property.set(value);
		}

		@Override
		public final Class<?> getType() {
			return Integer.class;
		}

		@Override
		protected final Node createEditor() {
			Slider slider = new Slider(property.getMin(), property.getMax(), property.get());
			slider.setPrefHeight(30);
			slider.setBlockIncrement(1);
			slider.setMajorTickUnit(1);
			slider.setMinorTickCount(0);
			slider.setSnapToTicks(true);
			slider.setShowTickLabels(false);

			slider.valueProperty().addListener((observable, oldVal, newVal) -> {
				// snap to whole values
				double rounded = Math.round(newVal == null ? 0 : newVal.doubleValue());
				slider.adjustValue(rounded);
				writeSliderValue(rounded);
			});

			slider.setValue(notifyListener());
			slider.setDisable(!property.isEnabled());

			property.addUiListener(() -> {
				slider.setDisable(!property.isEnabled());
			});

			return slider;
		}

		@Override
		protected final void setRawValue(Object value) {
			// Expects a Double, the same type getRawValue returns; the value is rounded before it
			// is stored.
			writeSliderValue((Double) value);
		}

		@Override
		protected final Object getRawValue() {
			return notifyListener();
		}
	}
}

/*
 * Edits an IntegerProperty with an editable JavaFX Spinner bounded by the property's min and max.
 * Each non-null spinner value is written straight to the property. Nothing here pushes later
 * property changes back into the spinner. The group's state is the property's live state.
 */
package com.dradara.desktop.editors;

import com.dradara.sdk.properties.IntegerProperty;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Node;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

import org.cydebex.core.state.StateList;

public final class IntegerSpinnerOption extends ValueGroupEditor {

	private final IntegerProperty property;
	private final IntegerSpinnerDisplay display;

	public IntegerSpinnerOption(IntegerProperty property) {
		super();
		this.property = property;
		display = new IntegerSpinnerDisplay();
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

	public final class IntegerSpinnerDisplay extends ValueEditor {

		@Override
		protected final ReadOnlyStringProperty createTitle() {
			return IntegerSpinnerOption.this.getTitle();
		}

		private Integer notifyListener() {
			return property.get();
		}

		private void writeValue(Integer value) {
			property.set(value);
		}

		@Override
		public final Class<?> getType() {
			return Integer.class;
		}

		@Override
		protected final Node createEditor() {

			int min = property.getMin();
			int max = property.getMax();
			// A null property value starts the spinner at 0; the value factory then holds the
			// start within min and max.
			int initialValue = property.get() != null ? property.get() : 0;

			Spinner<Integer> spinner = new Spinner<>(
					new SpinnerValueFactory.IntegerSpinnerValueFactory(min, max, initialValue));
			spinner.setEditable(true);
			spinner.setPrefWidth(80);

			spinner.valueProperty().addListener((obs, oldVal, newVal) -> {
				// Skips null, which an editable spinner can hold, so this listener never passes
				// null to the property.
				if (newVal != null) {
					writeValue(newVal);
				}
			});

			return spinner;
		}

		@Override
		protected final void setRawValue(Object value) {
			// Expects an Integer; any other type fails with a ClassCastException.
			writeValue((Integer) value);
		}

		@Override
		protected final Object getRawValue() {
			return property.get();
		}
	}
}

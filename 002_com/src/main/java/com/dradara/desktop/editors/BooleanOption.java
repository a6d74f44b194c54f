/*
 * Edits one BooleanState through a single BooleanDisplay editor, titled by the localized text for
 * selectedKey. The group reports that same state as its only state, and the display reads and
 * writes it directly, so the editor and the state share one value and nothing is held here in
 * between.
 */
package com.dradara.desktop.editors;

import javafx.beans.property.ReadOnlyStringProperty;

import org.cydebex.core.state.BooleanState;
import org.cydebex.core.state.StateList;

public class BooleanOption extends ValueGroupEditor {

	public static final String selectedKey = "selected";

	private final BooleanDisplay display;
	private final BooleanState value;

	public BooleanOption(BooleanState value) {
		super();
		this.value = value;
		display = new BooleanDisplay();
	}

	public BooleanState getValue() {
		return value;
	}

	public BooleanDisplay getDisplay() {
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

	/**
	 * Reads and writes the outer option's state with no value of its own; setRawValue casts its
	 * argument to Boolean, so any other type fails with a ClassCastException.
	 */
	public class BooleanDisplay extends ValueEditor {
		@Override
		protected final ReadOnlyStringProperty createTitle() {
			return BooleanOption.this.localizedProperty(selectedKey);
		}

		private Boolean notifyListener() {
			return BooleanOption.this.getValue().get();
		}

		private void writeValue(Boolean value) {
			BooleanOption.this.getValue().set(value);
		}

		@Override
		public Class<?> getType() {
			return Boolean.class;
		}

		@Override
		protected final void setRawValue(Object value) {
			writeValue((Boolean) value);
		}

		@Override
		protected final Object getRawValue() {
			return notifyListener();
		}
	}
}

/*
 * Edits one IntegerState through a single IntegerDisplay editor; the state is either a bare state
 * or the live state of an IntegerProperty. When a property is given, writes go through the
 * property rather than straight to the state. A UI listener, added when the editor node is built,
 * pushes later property changes and the property's enabled flag back into the editor. The title
 * comes from the property's title or from setTitle.
 */
package com.dradara.desktop.editors;

import com.dradara.sdk.properties.IntegerProperty;

import java.util.Objects;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Node;

import org.cydebex.core.state.IntegerState;
import org.cydebex.core.state.StateList;

public final class IntegerOption extends ValueGroupEditor {

	private final IntegerDisplay display;
	private final IntegerState value;
	/**
	 * Null when built from a bare state; each write checks it to choose the property or the state
	 * as its target.
	 */
	private final IntegerProperty property;
	private ReadOnlyStringProperty title;

	private IntegerOption(IntegerState value) {
		super();
		this.value = value;
		property = null;
		display = new IntegerDisplay();
	}

	public IntegerOption(IntegerProperty property) {
		super();
		this.value = property.getLiveState();
		this.property = property;
		// Copies the current title text once, so a later change to the property's title is not
		// shown here.
		title = new SimpleStringProperty(property.getTitle());
		display = new IntegerDisplay();
	}

	public final IntegerState getValue() {
		return value;
	}

	public final ReadOnlyStringProperty getTitle() {
		return title;
	}

	public final void setTitle(ReadOnlyStringProperty title) {
		this.title = title;
	}

	public final IntegerDisplay getDisplay() {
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

	public class IntegerDisplay extends IntegerValueEditor {
		@Override
		protected final ReadOnlyStringProperty createTitle() {
			return IntegerOption.this.getTitle();
		}

		private Integer notifyListener() {
			return IntegerOption.this.getValue().get();
		}

		private void writeValue(Integer value) {
			if (property != null) {
				property.set(value);
			} else {
				IntegerOption.this.getValue().set(value);
			}
		}

		@Override
		public Class<?> getType() {
			return Integer.class;
		}

		@Override
		protected final Node createEditor() {
			Node editor = super.createEditor();

			// Only a property-backed option gets the enabled flag and the change listener; a bare
			// state gets neither.
			if (property != null) {
				setEditorEnabled(editor, property.isEnabled());
				// keep the editor in step with changes made to the property elsewhere
				property.addUiListener(() -> {
					Integer current = notifyListener();
					Integer propertyVal = property.get();
					// Touches the editor only when the stored value and the property differ, so a
					// change that came from this editor is not pushed back into it; a null
					// property value shows as empty text.
					if (!Objects.equals(current, propertyVal)) {
						getEditor().setValue(propertyVal);
						getEditor().setText(propertyVal == null ? "" : propertyVal.toString());
					}
					setEditorEnabled(editor, property.isEnabled());
				});
			}

			return editor;
		}

		private static void setEditorEnabled(Node editor, boolean enabled) {
			if (editor != null) editor.setDisable(!enabled);
		}

		@Override
		protected final void setRawValue(Integer value) {
			Integer val = (Integer) value;
			if (property != null) {
				property.set(val);
			} else {
				IntegerOption.this.getValue().set(val);
			}
		}

		@Override
		protected final Integer getRawValue() {
			return notifyListener();
		}
	}
}

/*
 * Lets the user choose a FitMode for a FitModeState from a combo box whose item texts are
 * localized from keys built on typesKey and each mode's id. Picking an item writes that mode
 * straight to the state, and refresh reads the state back into the selection, so the two stay in
 * step in both directions. The title and tooltip are localized lazily on first use unless set
 * beforehand.
 */
package com.dradara.desktop.editors;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ListCell;

import com.dradara.desktop.controls.LocalizedComboBox;
import com.dradara.map.state.FitModeState;
import com.dradara.map.state.FitModeState.FitMode;

public final class ZoomTypeOption extends ValueGroupEditor {

	public static final String typeKey = "Geo.Zoom.Type";
	public static final String titleKey = typeKey+".title";
	private ReadOnlyStringProperty title;

	public static final String tooltipKey = typeKey + ".tooltip";
	private ReadOnlyStringProperty tooltip;

	/**
	 * Prefix for the per-mode label keys: a mode whose id is "x" is looked up under
	 * "Geo.Zoom.Type.Type.x".
	 */
	protected static final String typesKey = typeKey + ".Type";
	public static final String allDataKey = typesKey+".fit_all_data";
	private ReadOnlyStringProperty allDataLabel;

	public static final String periodKey = typesKey+ ".fit_period";
	private ReadOnlyStringProperty periodLabel;

	public static final String customKey = typesKey+".custom";
	private ReadOnlyStringProperty customLabel;

	private final FitModeState value;
	private final ZoomTypeDisplay typeDisplay;

	private ZoomTypeOption(FitModeState value) {
		this.value = value;
		typeDisplay = new ZoomTypeDisplay();
	}

	public final ReadOnlyStringProperty getTitle() {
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

	public final FitModeState getValue() {
		return value;
	}

	public final ZoomTypeDisplay getTypeDisplay() {
		return typeDisplay;
	}

	@Override
	protected final ValueEditor[] createEditors() {
		return new ValueEditor[] { getTypeDisplay() };
	}

	public class ZoomTypeDisplay extends ValueEditor {

		@Override
		protected final ReadOnlyStringProperty createTitle() {
			return ZoomTypeOption.this.getTitle();
		}

		@Override
		protected final ReadOnlyStringProperty createTooltip() {
			return ZoomTypeOption.this.getTooltip();
		}
		
		private FitMode notifyListener() {
			return ZoomTypeOption.this.getValue().get();
		}

		protected final void setSelected(FitMode item) {
			ZoomTypeOption.this.getValue().set(item);
		}

		@Override
		public Class<?> getType() {
			return FitModeState.class;
		}

		@Override
		protected final Node createEditor() {

			final ZoomTypeCombo combo = new ZoomTypeCombo();
			// Selects the state's current mode before the listener is added, so this first
			// selection does not write back to the state.
			combo.getSelectionModel().select(ZoomTypeOption.this.getValue().get());

			combo.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<FitMode>() {

				private void selectMode(FitMode mode) {
					setSelected(mode);
				}

				@Override
				public final void changed(ObservableValue<? extends FitMode> v, FitMode ov, FitMode nv) {
					selectMode(nv);			
				}
			});
			return combo;
		}
		
		@Override
        public ZoomTypeCombo getEditor() {
            return (ZoomTypeCombo) super.getEditor();
        }

		@Override
		public final void refresh() {
			// When the selection actually changes, the selection listener writes that same mode
			// back to the state.
			getEditor().getSelectionModel().select(notifyListener());
		}

		@Override
		protected final void setRawValue(Object value) {
			setSelected((FitMode) value);
		}

		@Override
		protected final Object getRawValue() {
			return notifyListener();
		}

	}

	public static class ZoomTypeCombo extends LocalizedComboBox<FitMode> {

		public ZoomTypeCombo() {
			// Lists the modes in the order FitMode.VALUES gives them.
			setItems(FXCollections.observableArrayList(FitMode.VALUES));

			setCellFactory(view -> new ListCell<FitMode>() {

				private void setItemText(FitMode item, boolean empty) {
					// Calls the base updateItem first, as ListCell requires, then clears the text
					// for empty or null cells so a reused cell keeps no stale label.
					super.updateItem(item, empty);
					if (empty || item == null) {
						setText("");
						return;
					}

					String text = translate(typesKey + "." + item.getId());
					setText(text);
				}

				@Override
				protected final void updateItem(FitMode item, boolean empty) {
					setItemText(item, empty);
				}
			});

			// Repeats the list cell's labelling so the closed combo shows the same localized text
			// as the open list.
			setButtonCell(new ListCell<FitMode>() {

				private void setItemText(FitMode item, boolean empty) {
					super.updateItem(item, empty);
					if (empty || item == null) {
						setText("");
						return;
					}

					String text = translate(typesKey + "." + item.getId());
					setText(text);
				}

				@Override
				protected final void updateItem(FitMode item, boolean empty) {
					setItemText(item, empty);
				}

			});
			// Starts on the first mode; createEditor then replaces this with the state's mode.
			getSelectionModel().select(0);
		}
	}
}

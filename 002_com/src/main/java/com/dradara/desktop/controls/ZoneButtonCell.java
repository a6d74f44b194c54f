/*
 * Renders the combo box's button area: the selected zone's formatted name, or the owner's
 * localized undetermined text when nothing or null is selected.
 */
package com.dradara.desktop.controls;

import java.time.ZoneId;

import javafx.scene.control.ListCell;

final class ZoneButtonCell extends ListCell<ZoneId> {
	final TimeZoneComboBox owner;

	ZoneButtonCell(TimeZoneComboBox owner) {
		super();
		this.owner = owner;
	}

	private void updateZoneCell(ZoneId item, boolean empty) {
		super.updateItem(item, empty);
		if (!empty && item != null) {
			// Unbinding first is required because setting the text of a bound property throws.
			textProperty().unbind();
			setText(TimeZoneComboBox.formatZone(item));
		} else {
			textProperty().bind(owner.undeterminedText);
		}
	}

	@Override
	protected final void updateItem(ZoneId item, boolean empty) {
		updateZoneCell(item, empty);
	}
}

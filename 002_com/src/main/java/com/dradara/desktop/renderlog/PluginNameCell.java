package com.dradara.desktop.renderlog;

import com.dradara.plugin.indicator.PluginWrap;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.layout.VBox;

/**
 * Custom table cell for plugin name — displays UID and tags
 */
final class PluginNameCell extends TableCell<PluginWrap, PluginWrap> {

	@Override
	protected final void updateItem(PluginWrap item, boolean empty) {
		// Cells are reused across rows, so an empty row must clear both text and graphic, or it
		// keeps the last plugin shown.
		super.updateItem(item, empty);
		if (empty || item == null) {
			setText(null);
			setGraphic(null);
			return;
		}

		var plugin = item.getPlagin();
		// A wrap whose plugin failed to load is named by its jar.
		Label uidLabel = new Label(plugin == null ? String.valueOf(item.getJarPath().getFileName()) : plugin.getUID());
		uidLabel.setStyle("-fx-font-weight: bold;");

		// Null or empty tags both become an empty label, which keeps every name cell two lines
		// tall.
		String tagsStr = plugin != null && plugin.getTags() != null && !plugin.getTags().isEmpty()
				? plugin.getTags() : "";
		Label tagsLabel = new Label(tagsStr);
		tagsLabel.setStyle("-fx-opacity: 0.6; -fx-font-size: 11px;");

		VBox box = new VBox(2, uidLabel, tagsLabel);
		setGraphic(box);
		setText(null);
	}
}

/*
 * Table cell that shows a plugin's phase as text supplied by the page, styled by phase, with the
 * plugin's last error as a tooltip.
 */
package com.dradara.desktop.renderlog;

import com.dradara.plugin.indicator.PluginWrap;

import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;

/**
 * Plugin status cell: the phase in its colour, with the last error as tooltip.
 */
final class StatusCell extends TableCell<PluginWrap, PluginWrap> {

	private final PluginsListPage page;

	StatusCell(PluginsListPage page) {
		this.page = page;
	}

	@Override
	protected void updateItem(PluginWrap item, boolean empty) {
		super.updateItem(item, empty);
		// Cells are reused across rows, so an empty row must clear the text, tooltip and style
		// left by an earlier item.
		if (empty || item == null) {
			setText(null);
			setTooltip(null);
			setStyle(null);
			return;
		}
		setText(page.createMenuItem(item.getPhase()));
		setStyle(PluginsListPage.phaseStyle(item.getPhase()));
		setTooltip(item.getLastError() == null ? null : new Tooltip(item.getLastError()));
	}
}

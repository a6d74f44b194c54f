/*
 * Renders the actions column: each filled row gets a new row of reload, enable or disable, and
 * folder buttons. Their labels are bound to the page's localized texts, and their handlers pass
 * the row's wrap to PluginCommands.
 */
package com.dradara.desktop.renderlog;

import com.dradara.plugin.indicator.PluginWrap;
import com.dradara.desktop.plugin.PluginCommands;
import com.dradara.desktop.app.BasePage;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

/**
 * Custom table cell for actions — reload, disable/enable, open folder buttons
 */
final class PluginActionsCell extends TableCell<PluginWrap, PluginWrap> {

	private final PluginsListPage page;

	PluginActionsCell(PluginsListPage page) {
		this.page = page;
	}

	@Override
	protected final void updateItem(PluginWrap item, boolean empty) {
		super.updateItem(item, empty);
		// Cells are reused across rows, so an empty slot must drop the buttons left by its
		// previous item.
		if (empty || item == null) {
			setGraphic(null);
			setText(null);
			return;
		}

		// Reload button
		Button reloadBtn = new Button();
		reloadBtn.textProperty().bind(page.reloadButtonText);
		reloadBtn.setOnAction(e ->
				PluginCommands.reload(BasePage.getDradara(), item));
		// Reload is blocked while a reload is already running and when the wrap has no jar to load
		// from.
		reloadBtn.setDisable(item.getPhase() == PluginWrap.Phase.RELOADING
				|| item.getJarPath() == null);

		// Toggle button
		Button toggleBtn = new Button();
		// The label is chosen from the phase at render time and only changes when the table
		// renders the cell again.
		if (item.getPhase() == PluginWrap.Phase.DISABLED)
			toggleBtn.textProperty().bind(page.enableButtonText);
		else
			toggleBtn.textProperty().bind(page.disableButtonText);
		toggleBtn.setOnAction(e -> {
			BasePage.getDradara();
			PluginCommands.togglePlugin(item);
		});

		// Folder button
		Button folderBtn = new Button();
		folderBtn.textProperty().bind(page.folderButtonText);
		folderBtn.setDisable(item.getJarPath() == null);
		folderBtn.setOnAction(e -> PluginCommands.openPluginFolder(item));

		HBox box = new HBox(6, reloadBtn, toggleBtn, folderBtn);
		box.setAlignment(Pos.CENTER_LEFT);
		setGraphic(box);
		setText(null);
	}
}

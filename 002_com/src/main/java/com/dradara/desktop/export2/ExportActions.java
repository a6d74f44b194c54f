/*
 * Builds a small row of buttons shown after an export: one reveals the output file in the file
 * manager, one opens it, and an optional one runs the export again. Labels and tooltips come from
 * ExportDialogs.localize, and the file actions go through DesktopFileOpener.
 */
package com.dradara.desktop.export2;

import java.io.File;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

import com.dradara.desktop.dialogs.ExportDialogs;
import com.dradara.desktop.files.DesktopFileOpener;

public final class ExportActions
{
	public static final String PREFIX = "ExportActions";
	private static final String folderKey = PREFIX + ".folder";
	private static final String folderTooltipKey = PREFIX + ".folder.tooltip";
	private static final String openKey = PREFIX + ".open";
	private static final String openTooltipKey = PREFIX + ".open.tooltip";
	private static final String repeatKey = PREFIX + ".repeat";
	private static final String repeatTooltipKey = PREFIX + ".repeat.tooltip";

	private ExportActions()
	{
	}

	// Returns null when the exported file does not exist
	public static HBox createActions(File outFile, Runnable onRepeat)
	{
		// Callers must handle null: no row is built when there is no file or when it is not on
		// disk at build time.
		if(outFile == null || !outFile.exists())
		{
			return null;
		}

		Button folderBtn = createButton(folderKey, folderTooltipKey);
		folderBtn.setOnAction(e -> DesktopFileOpener.revealInFileManager(outFile.toPath()));

		Button openBtn = createButton(openKey, openTooltipKey);
		openBtn.setOnAction(e -> DesktopFileOpener.openFile(outFile.toPath()));

		HBox box = new HBox(4, folderBtn, openBtn);

		// The repeat button is added only when a callback is given, so the row has two or three
		// buttons.
		if(onRepeat != null)
		{
			Button repeatBtn = createButton(repeatKey, repeatTooltipKey);
			repeatBtn.setOnAction(e -> onRepeat.run());
			box.getChildren().add(repeatBtn);
		}

		box.setAlignment(Pos.CENTER_LEFT);
		return box;
	}

	private static Button createButton(String labelKey, String tooltipKey)
	{
		Button btn = new Button(ExportDialogs.localize(labelKey));
		// Each button gets the same ghost and compact style classes and a tooltip from its own
		// key.
		btn.getStyleClass().addAll("button-ghost", "button-compact");
		Tooltip.install(btn, new Tooltip(ExportDialogs.localize(tooltipKey)));
		return btn;
	}
}

/*
 * Builds the map settings pane: one editable combo box for the Overpass interpreter URL, offered
 * with three preset endpoints, and a wrapped hint beneath it. The box opens on the stored URL, or
 * on the first preset when none is stored. Any non-blank value the user types or picks is trimmed
 * and saved to AppSettings at once.
 */
package com.dradara.desktop.settings3;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.i18n.Translator;

public final class MapsSettings extends VBox {
	
	private static final String MAPS_PREFIX = "Settings.Maps";
	
	public static final String OVERPASS = MAPS_PREFIX + ".overpass";
	public static final String OVERPASS_HINT = MAPS_PREFIX + ".overpassHint";
	
	public MapsSettings() {
		super(16.0);
		setPadding(new Insets(24));
		setFillWidth(true);

		ComboBox<String> override = new ComboBox<>();
		override.setEditable(true);
		override.getItems().addAll(
				"https://overpass-api.de/api/interpreter",
				"https://overpass.kumi.systems/api/interpreter",
				"https://overpass.openstreetmap.ru/api/interpreter");
		override.setMaxWidth(Double.MAX_VALUE);
		
		String cur = AppSettings.overpassUrlProperty().get();
		// A null or blank stored URL falls back to the first preset. That default is only
		// displayed; the property stays blank until the user changes the value.
		override.setValue(cur == null || cur.isBlank() ? "https://overpass-api.de/api/interpreter" : cur);
		
		override.valueProperty().addListener((obs, ov, nv) -> {
			if (nv != null && !nv.isBlank()) {
				AppSettings.overpassUrlProperty().set(nv.trim());
			}
		});
		
		Label urlLabel = new Label(translator.localize(OVERPASS));
		urlLabel.getStyleClass().add("text-label");
		urlLabel.setMinWidth(LABEL_WIDTH);
		HBox urlRow = new HBox(12.0, urlLabel, override);
		urlRow.setAlignment(Pos.CENTER_LEFT);
		// Together with the unbounded max width set above, this lets the combo take all row width
		// left after the 220-pixel label.
		HBox.setHgrow(override, Priority.ALWAYS);
		Label info = new Label(translator.localize(OVERPASS_HINT));
		info.setWrapText(true);
		info.getStyleClass().add("text-body");

		getChildren().addAll(urlRow, info);
	}

	/** Fixed label column width. */
	private static final double LABEL_WIDTH = 220.0;

	/**
	 * Field initializers run before the constructor body, so the translator is ready where the
	 * constructor uses it, even though it is declared below.
	 */
	private final Translator translator = new Translator();
}

package com.dradara.desktop.settings3;

import java.util.function.Supplier;

import javafx.scene.layout.Pane;

/**
 * A page of the settings dialog: id, title key and the supplier of its pane.
 */
record SettingsCategory(String id, String titleKey, Supplier<Pane> paneSupplier) {
}

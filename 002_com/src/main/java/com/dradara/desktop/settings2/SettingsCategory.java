package com.dradara.desktop.settings2;

import com.dradara.project.Project;

import java.util.function.Function;

import javafx.scene.layout.Pane;

/**
 * A page of the project settings dialog: id, title key and the factory of its pane.
 */
record SettingsCategory(String id, String titleKey, Function<Project, Pane> paneFactory) {
}

package com.dradara.desktop.settings2;

import com.dradara.project.Project;

import java.util.function.Function;
import java.util.function.Supplier;

import javafx.scene.layout.Pane;

/**
 * A page of the project settings dialog or of the settings dialog: id, title key and the factory of
 * its pane (the settings dialog's panes take no project).
 */
public record SettingsCategory(String id, String titleKey, Function<Project, Pane> paneFactory) {

    public SettingsCategory(String id, String titleKey, Supplier<Pane> paneSupplier) {
        // The project is ignored, so panes of the settings dialog fit the same factory shape.
        this(id, titleKey, project -> paneSupplier.get());
    }
}

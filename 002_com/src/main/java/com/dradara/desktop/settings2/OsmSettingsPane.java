/*
 * Builds the pane that picks where the project's OSM tile cache lives: the global default, inside
 * the project, or a custom directory. The choice is stored as two settings: an in-project Boolean
 * override and a path override, with both null meaning global. Radio changes and path edits are
 * written to ProjectSettings at once. A hint line shows the global default location, computed once
 * when the pane is built.
 */
package com.dradara.desktop.settings2;

import com.dradara.project.Project;
import com.dradara.project.devices.ProjectSettings;
import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.i18n.Translator;

import java.io.File;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

/**
 * Per-project overrides for the OSM tile cache: mode and optional path.
 */
public final class OsmSettingsPane extends VBox {

    private static final String KEY_PREFIX = "ProjectSettings.Osm";
    public static final String KEY_TITLE         = KEY_PREFIX + ".title";
    public static final String KEY_MODE_GLOBAL   = KEY_PREFIX + ".modeGlobal";
    public static final String KEY_MODE_IN_PROJECT = KEY_PREFIX + ".modeInProject";
    public static final String KEY_MODE_CUSTOM   = KEY_PREFIX + ".modeCustom";
    public static final String KEY_BROWSE        = KEY_PREFIX + ".browse";

    private final Translator localizer = new Translator();

    public OsmSettingsPane(Project project) {
        super(14);
        setPadding(new Insets(24));
        setFillWidth(true);

        ProjectSettings settings = project.getSettings();

        // Title
        Label title = new Label(localizer.translate(KEY_TITLE));
        title.getStyleClass().add("text-h3");

        // Mode radio buttons
        ToggleGroup modeGroup = new ToggleGroup();
        RadioButton rbGlobal    = new RadioButton(localizer.translate(KEY_MODE_GLOBAL));
        RadioButton rbInProject = new RadioButton(localizer.translate(KEY_MODE_IN_PROJECT));
        RadioButton rbCustom    = new RadioButton(localizer.translate(KEY_MODE_CUSTOM));

        rbGlobal.setToggleGroup(modeGroup);
        rbInProject.setToggleGroup(modeGroup);
        rbCustom.setToggleGroup(modeGroup);

        // Path field (only active when "Custom" is selected)
        TextField pathField = new TextField(
                settings.getOsmCachePathOverride().orElse(""));
        // The field starts with the stored path override, or empty when there is none.
        pathField.setPrefWidth(360);

        Button browseBtn = new Button(localizer.translate(KEY_BROWSE));
        // The chooser opens in the typed folder only if it is an existing directory. The dialog is
        // owned by this pane's window when the pane is attached to a scene. Cancelling leaves the
        // text unchanged; a chosen folder sets the text, and the text listener below then saves
        // it.
        browseBtn.setOnAction(e -> {
            var chooser = new DirectoryChooser();
            String current = pathField.getText();
            if (current != null && !current.isBlank()) {
                File dir = new File(current);
                if (dir.isDirectory()) chooser.setInitialDirectory(dir);
            }
            var win = getScene() == null ? null : getScene().getWindow();
            File chosen = chooser.showDialog(win);
            if (chosen != null) pathField.setText(chosen.getAbsolutePath());
        });

        HBox pathRow = new HBox(8, pathField, browseBtn);
        pathRow.setAlignment(Pos.CENTER_LEFT);
        pathRow.setPadding(new Insets(0, 0, 0, 26)); // indent under radio

        // Determine initial selection
        var osmInProj = settings.getOsmCacheInProjectOverride();
        // Maps the stored pair to a radio button. Both absent selects Global. An explicit true, or
        // a missing flag with a path present (orElse(true)), selects In project. Only an explicit
        // false selects Custom. For example, a saved path with no flag shows In project.
        var osmPath   = settings.getOsmCachePathOverride();
        if (osmInProj.isEmpty() && osmPath.isEmpty()) {
            rbGlobal.setSelected(true);
        } else if (osmInProj.orElse(true)) {
            rbInProject.setSelected(true);
        } else {
            rbCustom.setSelected(true);
        }

        // Enable/disable path field based on mode
        pathField.setDisable(!rbCustom.isSelected());
        browseBtn.setDisable(!rbCustom.isSelected());

        // Each mode writes both settings. For example, In project stores TRUE and clears the path,
        // and Custom stores FALSE plus the current field text, which may be empty. A null
        // selection matches no branch and writes nothing.
        modeGroup.selectedToggleProperty().addListener((obs, old, selected) -> {
            boolean custom = (selected == rbCustom);
            pathField.setDisable(!custom);
            browseBtn.setDisable(!custom);
            if (selected == rbGlobal) {
                settings.setOsmCacheInProjectOverride(null);
                settings.setOsmCachePathOverride(null);
            } else if (selected == rbInProject) {
                settings.setOsmCacheInProjectOverride(Boolean.TRUE);
                settings.setOsmCachePathOverride(null);
            } else if (selected == rbCustom) {
                settings.setOsmCacheInProjectOverride(Boolean.FALSE);
                settings.setOsmCachePathOverride(pathField.getText());
            }
        });
        // Saves the path on every text change, but only while Custom is selected.
        pathField.textProperty().addListener((obs, old, v) -> {
            if (rbCustom.isSelected())
                settings.setOsmCachePathOverride(v);
        });

        VBox modeSection = new VBox(8, rbGlobal, rbInProject, rbCustom, pathRow);
        modeSection.setPadding(new Insets(0, 0, 0, 4));

        // Global default hint label
        String globalDefaultHint = localizer.translate(KEY_MODE_GLOBAL)
                + ": " + defaultCachePath();
        // Wraps so a long default path stays inside the pane's width.
        Label hintLabel = new Label(globalDefaultHint);
        hintLabel.setWrapText(true);
        hintLabel.getStyleClass().add("text-body");

        getChildren().addAll(title, modeSection, hintLabel);
    }

    /**
     * Returns the relative ".cache/OSM/" when the app setting keeps the cache in the project or
     * the global path is null or blank. Otherwise it returns the global path, so a global path of
     * /tiles with in-project off yields /tiles.
     */
    private static String defaultCachePath() {
        boolean inProject = AppSettings.osmTileCacheInProjectProperty().get();
        String fixed = AppSettings.osmTileCachePathProperty().get();
        if (inProject || fixed == null || fixed.isBlank()) {
            return ".cache/OSM/";
        }
        return fixed;
    }
}

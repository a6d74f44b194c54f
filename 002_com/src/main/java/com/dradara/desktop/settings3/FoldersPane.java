/*
 * Builds the Folders settings screen from three rows, each pairing a label, a text field and a
 * Browse button, for the projects, user-resources and OSM tile-cache folders. Each text field is
 * bound both ways to an AppSettings property, so typing or choosing a directory writes the setting
 * at once. The user-resources setting is an ObjectProperty<String>, so it is first wrapped in a
 * StringProperty kept in sync by a pair of listeners. The tile-cache field and button are disabled
 * while the "store in project" checkbox, also bound to AppSettings, is ticked.
 */
package com.dradara.desktop.settings3;

import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.i18n.Translator;

import java.io.File;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

/**
 * Settings pane for folders. Allows the user to choose the folders for
 * projects, user resources and the OpenStreetMap tile cache. All labels
 * come from the {@link Translator}.
 *
 * <p>Translator keys used by this pane:
 * <ul>
 *   <li>{@code Settings.Folders.projects}</li>
 *   <li>{@code Settings.Folders.userResources}</li>
 *   <li>{@code Settings.Folders.osmCache}</li>
 *   <li>{@code Settings.Folders.osmCacheInProject}</li>
 *   <li>{@code Settings.Folders.browse}</li>
 * </ul>
 */
public final class FoldersPane extends VBox {

    private static final String TITLE = "Settings.Folders";

    public static final String PROJECTS_FOLDER_KEY =
            "Settings.Folders.projects";
    public static final String USER_RESOURCES_FOLDER_KEY =
            "Settings.Folders.userResources";
    public static final String OSM_CACHE_FOLDER_KEY =
            "Settings.Folders.osmCache";
    public static final String OSM_CACHE_IN_PROJECT_KEY =
            "Settings.Folders.osmCacheInProject";
    public static final String BROWSE_KEY =
            "Settings.Folders.browse";

    /**
     * Minimum label width; it also sets the checkbox indent so the checkbox lines up under the
     * text fields (220 plus the row's 12 px spacing gives 232 px).
     */
    private static final double LABEL_WIDTH = 220;

    private final Translator translator = new Translator();

    public FoldersPane() {
        // Puts 16 px between the rows.
        super(16);
        setPadding(new Insets(24));
        setFillWidth(true);

        getChildren().addAll(
                createFolderRow(
                        PROJECTS_FOLDER_KEY,
                        AppSettings.projectsPathProperty()),
                createFolderRow(
                        USER_RESOURCES_FOLDER_KEY,
                        bindStringProperty(
                                AppSettings.userPathProperty())),
                buildOsmCacheSection());
    }

    // =====================================================================
    // OSM cache section — folder row + "store in project" checkbox.
    // =====================================================================

    private VBox buildOsmCacheSection() {
        HBox folderRow = createFolderRow(
                OSM_CACHE_FOLDER_KEY,
                AppSettings.osmTileCachePathProperty());

        CheckBox cacheInProject = new CheckBox(
                translator.translate(OSM_CACHE_IN_PROJECT_KEY));
        cacheInProject.selectedProperty().bindBidirectional(
                AppSettings.osmTileCacheInProjectProperty());

        // Relies on createFolderRow adding children in the order label, field, button; these
        // indexes must change if that order does.
        Node textField = folderRow.getChildren().get(1);
        Node button = folderRow.getChildren().get(2);
        // Bound rather than set, so the field and button are disabled exactly while the checkbox
        // is ticked and cannot be enabled on their own.
        textField.disableProperty().bind(cacheInProject.selectedProperty());
        button.disableProperty().bind(cacheInProject.selectedProperty());

        HBox checkBoxRow = new HBox(cacheInProject);
        checkBoxRow.setPadding(new Insets(0, 0, 0, LABEL_WIDTH + 12));

        return new VBox(6, folderRow, checkBoxRow);
    }

    // =====================================================================
    // Helpers
    // =====================================================================

    private static StringProperty bindStringProperty(
            ObjectProperty<String> source) {
        // Copies the current value, then mirrors changes each way with listeners. When the wrapper
        // changes, the source is set to the same String and its listener sets the wrapper back to
        // that identical value, which fires no further change, so the round trip ends there.
        StringProperty wrapper = new SimpleStringProperty(source.get());
        wrapper.addListener((o, ov, nv) -> source.set(nv));
        source.addListener((o, ov, nv) -> wrapper.set(nv));
        return wrapper;
    }

    private HBox createFolderRow(String labelKey,
                                  StringProperty boundProperty) {
        Label label = new Label(translator.translate(labelKey));
        label.getStyleClass().add("text-label");
        label.setMinWidth(LABEL_WIDTH);

        TextField field = new TextField();
        field.textProperty().bindBidirectional(boundProperty);
        HBox.setHgrow(field, Priority.ALWAYS);

        Button browse = new Button(
                translator.translate(BROWSE_KEY));

        browse.setOnAction(evt -> {
            DirectoryChooser dc = new DirectoryChooser();
            String dirPath = boundProperty.get();
            // Opens the chooser at the current path only when that path names an existing
            // directory; a null, empty or invalid path leaves the platform's default starting
            // folder.
            if (dirPath != null && !dirPath.isEmpty()) {
                File dir = new File(dirPath);
                if (dir.isDirectory()) {
                    dc.setInitialDirectory(dir);
                }
            }
            // showDialog blocks until the dialog closes and returns null on cancel, in which case
            // the setting is left unchanged.
            File chosen = dc.showDialog(
                    browse.getScene().getWindow());
            if (chosen != null) {
                // Writing the property also updates the text field through the bidirectional
                // binding.
                boundProperty.set(chosen.getAbsolutePath());
            }
        });

        HBox row = new HBox(12, label, field, browse);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }
}

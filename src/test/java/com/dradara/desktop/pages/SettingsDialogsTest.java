/*
 * Opens the application settings dialog at the Maps category and the project settings dialog for a
 * new project. Both dialogs are found among open windows by their class. Setting the Overpass
 * combo must write the setting at once, and selecting every category must show ten and six
 * distinct panes. Setting the canvas width in the mixel pane must reach the project's settings.
 * The Overpass URL is saved before the test and restored after, because it is a shared setting.
 */
package com.dradara.desktop.pages;

import static org.junit.jupiter.api.Assertions.*;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.settings2.MixelSettingsPane;
import com.dradara.desktop.settings2.ProjectSettingsDialog;
import com.dradara.desktop.settings3.MapsSettings;
import com.dradara.desktop.settings3.SettingsDialog;
import com.dradara.desktop.settings4.AppSettings;
import com.dradara.project.Project;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tools › Settings builds its ten panes and Maps saves the Overpass URL; File › Project settings builds six and saves the canvas size. */
class SettingsDialogsTest {

    @Test
    void panesReadAndSave(@TempDir Path dir) throws Exception {
        Project project = new Project(dir.resolve("t.vtproj").toString());
        project.validate();
        String overpass = AppSettings.overpassUrlProperty().get();
        PluginPagesTest.fx(() -> {
            // The main window is created but not kept, and both dialogs are opened without an
            // owner.
            new MainWindow(null, null);
            SettingsDialog.showSettingsAtCategory(null, "maps");
            Stage app = open(SettingsDialog.class);
            ScrollPane content = (ScrollPane) ((BorderPane) app.getScene().getRoot()).getCenter();
            MapsSettings maps = (MapsSettings) content.getContent();
            @SuppressWarnings("unchecked")
            ComboBox<String> url = (ComboBox<String>) ((HBox) maps.getChildren().get(0)).getChildren().get(1);
            // The combo box writes its value straight into the Overpass setting, which the next
            // line checks before the dialog closes.
            url.setValue("http://127.0.0.1:8091/api/interpreter");
            assertEquals("http://127.0.0.1:8091/api/interpreter", AppSettings.overpassUrlProperty().get());
            assertEquals(10, visitAll(app));
            app.close();

            ProjectSettingsDialog.open(null, project);
            Stage prj = open(ProjectSettingsDialog.class);
            assertEquals(6, visitAll(prj));
            @SuppressWarnings("unchecked")
            ListView<Object> cats = (ListView<Object>) ((BorderPane) prj.getScene().getRoot()).getLeft();
            // Category 3 of the project dialog is expected to show the mixel settings pane. Its
            // second child is the canvas box.
            cats.getSelectionModel().select(3);
            MixelSettingsPane mixel = (MixelSettingsPane) ((ScrollPane) ((BorderPane) prj.getScene().getRoot()).getCenter()).getContent();
            VBox canvas = (VBox) mixel.getChildren().get(1);
            ((CheckBox) canvas.getChildren().get(0)).setSelected(true);
            @SuppressWarnings("unchecked")
            Spinner<Integer> width = (Spinner<Integer>) ((HBox) ((HBox) canvas.getChildren().get(1)).getChildren().get(0)).getChildren().get(1);
            width.getValueFactory().setValue(1280);
            prj.close();
        });
        AppSettings.overpassUrlProperty().set(overpass);
        // This is checked on the test thread after the dialog has closed, which shows the spinner
        // value was written into the project's settings.
        assertEquals(1280, project.getSettings().getCanvasWidth());
    }

    private static Stage open(Class<?> type) {
        // This returns the first open window of the given class and throws NoSuchElementException
        // when there is none.
        return (Stage) Window.getWindows().stream().filter(type::isInstance).findFirst().orElseThrow();
    }

    /** Selects every category of the dialog and counts the distinct panes shown. */
    private static int visitAll(Stage dialog) {
        BorderPane root = (BorderPane) dialog.getScene().getRoot();
        ListView<?> cats = (ListView<?>) root.getLeft();
        // A set is used so that categories sharing one pane count once. For example, ten
        // categories showing nine different panes give 9.
        Set<Node> panes = new HashSet<>();
        for (int i = 0; i < cats.getItems().size(); i++) {
            cats.getSelectionModel().select(i);
            panes.add(((ScrollPane) root.getCenter()).getContent());
        }
        return panes.size();
    }
}

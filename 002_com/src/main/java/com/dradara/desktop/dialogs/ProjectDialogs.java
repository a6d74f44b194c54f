/*
 * Builds the two project dialogs for the desktop window: a file chooser that picks an existing
 * project file, and a form that builds the path of a new project file from a name and a folder.
 * Both methods return a File, or null when the user cancels or leaves nothing usable. Titles,
 * header and labels are looked up once through localize while the class loads, so the main window
 * and its localized strings must already be available before any member here is first used.
 */
package com.dradara.desktop.dialogs;

import com.dradara.project.Project;
import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.core.settings.ui.controls.fields.ProjectFolderField;
import com.dradara.desktop.files2.ThreadUtils;

import java.io.File;

import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;

import org.cydebex.text.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectDialogs {

    protected static final Logger logger = LoggerFactory.getLogger(ProjectDialogs.class);

    /**
     * Keys are built by appending dotted segments, so the open title key is this key followed by
     * .Open.title.
     */
    public static final String DIALOG_KEY = "Project.Dialog";

    public static final String OPEN_DIALOG_KEY = DIALOG_KEY + ".Open";
    public static final String OPEN_TITLE_KEY = OPEN_DIALOG_KEY + ".title";

    /**
     * Looked up once during class initialization; later changes to the localized strings do not
     * reach this field.
     */
    private static final String openTitle = localize(ProjectDialogs.OPEN_TITLE_KEY);

    /**
     * Shows an open dialog over the main stage, limited to .vtproj files, and returns the chosen
     * file, or null when the user cancels.
     */
    public static File chooseProjectToOpen() {

        final Scene scene = MainWindow.getInstance().getStage().getScene();

        FileChooser.ExtensionFilter filterSocPro = new FileChooser.ExtensionFilter("Dradara Project", "*.vtproj");

        FileChooser chooser = ChooserBuilder.create()
                .title(openTitle)
                .initialFileName("project")
                .extensionFilters(filterSocPro)
                .build();

        File file = ThreadUtils.runAndWait(() -> chooser.showOpenDialog(scene.getWindow()));

        if (file != null) {
            chooser.getSelectedExtensionFilter();
        }

        return file;
    }

    public static final String CREATE_DIALOG_KEY = DIALOG_KEY + ".Create";
    public static final String CREATE_TITLE_KEY = CREATE_DIALOG_KEY + ".title";

    private static final String createTitle = localize(ProjectDialogs.CREATE_TITLE_KEY);

    public static final String CREATE_HEADER_KEY = CREATE_DIALOG_KEY + ".header";

    private static final String createHeader = localize(ProjectDialogs.CREATE_HEADER_KEY);

    public static final String CREATE_PROJECT_NAME_KEY = CREATE_DIALOG_KEY + ".projectName";

    private static final String createProjectNameLabel = ProjectDialogs.localize(ProjectDialogs.CREATE_PROJECT_NAME_KEY);

    public static final String CREATE_PROJECT_FOLDER_KEY = CREATE_DIALOG_KEY + ".projectFolder";

    private static final String createProjectFolderLabel = ProjectDialogs.localize(ProjectDialogs.CREATE_PROJECT_FOLDER_KEY);

    /**
     * Shows a form filled in with the name project and the configured projects folder, waits for
     * it to close, and on OK returns a File for folder, separator, name and .vtproj.
     */
    public static File showCreateProjectDialog() {

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 0, 10));

        TextField projectNameField = new TextField();
        projectNameField.setMaxWidth(200);
        projectNameField.setPrefWidth(350);
        grid.add(new Label(createProjectNameLabel), 0, 0);
        grid.add(projectNameField, 1, 0);

        ProjectFolderField projectFolderField = new ProjectFolderField();
        TextField projectFolderText = projectFolderField.getTextField();
        projectFolderText.setPrefWidth(350);
        grid.add(new Label(createProjectFolderLabel), 0, 2);
        grid.add(projectFolderField, 1, 2);

        // Preview of the resulting project file path
        Label projectFullPath = new Label();
        projectFullPath.wrapTextProperty().setValue(true);
        projectFullPath.setMaxWidth(350);
        grid.add(projectFullPath, 1, 3);
        // The binding keeps the preview in step with both fields: folder projects and name demo
        // give projects/demo.vtproj where the separator is /.
        projectFullPath.textProperty().bind(
                Bindings.concat(projectFolderText.textProperty(),
                        File.separator, projectNameField.textProperty(), ".vtproj"));

        // The preview is hidden while either field is empty, but its text stays bound and is still
        // read once OK is pressed.
        projectFullPath.visibleProperty().bind(
                projectNameField.textProperty().isNotEmpty()
                        .and(projectFolderText.textProperty().isNotEmpty())
        );

        // These values are set after the bindings, and the preview picks them up through those
        // bindings.
        projectNameField.textProperty().set("project");
        String rootPath = AppSettings.projectsPathProperty().get();
        // A null or whitespace-only projects setting falls back to the project default root.
        if (rootPath == null || rootPath.isBlank()) {
            rootPath = Project.DEFAULT_ROOT_PATH;
        }
        projectFolderText.textProperty().set(rootPath);

        // Closing without a button gives an empty result, which counts as Cancel; with only OK and
        // Cancel offered, only OK goes on.
        boolean cancelled = DialogStyler
                .create()
                .withTitle(createTitle)
                .withHeader(createHeader)
                .withContent(grid)
                .withButtons(ButtonType.OK, ButtonType.CANCEL)
                .showAndWait().orElse(ButtonType.CANCEL) == ButtonType.CANCEL;
        // The assembled path is trimmed before it becomes a File, and an empty result gives null.
        if (!cancelled && !projectFullPath.textProperty().isEmpty().get()) {
            String fullPath = projectFullPath.textProperty().get().trim();
            if (TextUtils.isEmpty(fullPath)) {
                return null;
            }
            return new File(fullPath);
        }
        return null;
    }

    /**
     * Reads a key from the main window's localized strings; the static field initializers call it
     * while the class loads.
     */
    private static String localize(String key) {
        return MainWindow.getInstance().getLocalized().getString(key);
    }
}

package com.dradara.desktop.settings2;

import com.dradara.desktop.files.DesktopFileOpener;
import com.dradara.desktop.i18n.Translator;
import com.dradara.project.Project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The General tab of the project-settings dialog: read-only
 * project facts (name, location, database size) plus the
 * open-containing-folder button. Purely informational — no controls write
 * project state.
 */
public final class GeneralSettingsPane extends VBox {

    private static final String GENERAL_KEY_PREFIX = "ProjectSettings.General";
    public static final String NAME = GENERAL_KEY_PREFIX + ".name";
    public static final String LOCATION = GENERAL_KEY_PREFIX + ".location";
    public static final String DB_SIZE = GENERAL_KEY_PREFIX + ".dbSize";
    public static final String OPEN_FOLDER = GENERAL_KEY_PREFIX + ".openFolder";

    private static final double LABEL_WIDTH = 180;

    private final Translator localizer = new Translator();

    /**
     * Builds the General pane for <code>project</code>, resolving the
     * database file and folder from its {@link Project#getFile()} /
     * {@link Project#getDirectory()}.
     *
     * @param project the project shown by the dialog
     */
    public GeneralSettingsPane(Project project) {
        super(14);
        setPadding(new Insets(24));
        setFillWidth(true);

        Path projectFile = project.getFile();
        Path projectFolder = project.getDirectory();

        // A project without a database file shows empty name and location values rather than
        // failing.
        String projectName = projectFile == null ? "" : stripExtension(projectFile.getFileName().toString());
        String location = projectFolder == null ? "" : projectFolder.toString();
        // A null or unreadable file gives a size of -1, which formatSize shows as a dash.
        String dbSize = formatSize(fileSize(projectFile));

        getChildren().addAll(
                createInfoRow(NAME, projectName),
                createInfoRow(LOCATION, location),
                createInfoRow(DB_SIZE, dbSize),
                createOpenFolderRow(projectFolder));
    }

    /**
     * One read-only label/value row with a fixed-width label column.
     */
    private HBox createInfoRow(String labelKey, String value) {
        Label label = new Label(localizer.translate(labelKey) + ":");
        label.setMinWidth(LABEL_WIDTH);
        Label valueLabel = new Label(value);
        valueLabel.setWrapText(true);
        HBox row = new HBox(12, label, valueLabel);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private HBox createOpenFolderRow(Path projectFolder) {
        Button openFolder = new Button(localizer.translate(OPEN_FOLDER));
        // The button is disabled when there is no folder, so the null path is never passed to the
        // opener.
        openFolder.setDisable(projectFolder == null);
        openFolder.setOnAction(event -> DesktopFileOpener.revealInFileManager(projectFolder));
        Label spacer = new Label();
        // The empty label takes up the label column, so the button lines up with the value column
        // of the info rows above.
        spacer.setMinWidth(LABEL_WIDTH);
        HBox row = new HBox(12, spacer, openFolder);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * The project name is the database file name without its
     * extension.
     *
     * @param fileName the database file name
     * @return the name without the trailing extension
     */
    private static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // The `dot > 0` check keeps names that start with a dot whole: ".db" stays ".db", while
        // "plan.v2.db" becomes "plan.v2" because only the last extension is removed.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    private static long fileSize(Path file) {
        if (file == null) {
            // -1 marks "size unknown" for formatSize, since a real file size is never negative.
            return -1;
        }
        try {
            return Files.size(file);
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * @param bytes a byte count, or <code>-1</code> when unreadable
     * @return a short human-readable size string
     */
    private static String formatSize(long bytes) {
        if (bytes < 0) {
            return "—";
        }
        // Units step by 1024. For example, 1536 bytes shows as "1.5 KB" and 5,242,880 bytes as
        // "5.0 MB". String.format uses the default locale, so the decimal separator can differ.
        if (bytes < 1024) {
            return bytes + " B";
        }
        double kb = bytes / 1024.0;
        if (kb < 1024) {
            return String.format("%.1f KB", kb);
        }
        double mb = kb / 1024.0;
        if (mb < 1024) {
            return String.format("%.1f MB", mb);
        }
        // Sizes of 1024 MB and above switch to GB with two decimals, for example "1.25 GB".
        return String.format("%.2f GB", mb / 1024.0);
    }
}

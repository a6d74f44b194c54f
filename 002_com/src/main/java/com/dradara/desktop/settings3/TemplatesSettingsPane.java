/*
 * Builds a settings page whose text field edits the user-templates folder path through a two-way
 * binding to AppSettings.userTemplatesPathProperty(), so typing, the Browse chooser and the Reset
 * button all update that one property. Browse opens a DirectoryChooser that starts in the current
 * path only when that path names an existing directory, and Reset writes
 * AppSettings.TEMPLATES_DIR. Under the folder row, a label shows the system templates folder from
 * AppSettings.getSystemTemplatesDir() inserted into a translated sentence.
 */
package com.dradara.desktop.settings3;

import java.io.File;
import java.nio.file.Path;

import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.i18n.Translator;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

/**
 * Templates settings page.
 *
 * <p>Lets the user configure the user-templates folder and shows where the
 * system templates are located.
 */
public final class TemplatesSettingsPane extends VBox {

    private static final String TEMPLATES_ROOT_KEY = "Settings.Templates";

    /** Page title key. */
    public static final String TITLE_KEY = TEMPLATES_ROOT_KEY + ".title";
    /** Hint text. */
    public static final String HINT_KEY = TEMPLATES_ROOT_KEY + ".hint";
    /** Label for the user-templates folder field. */
    public static final String FOLDER_LABEL_KEY = TEMPLATES_ROOT_KEY + ".folderLabel";
    /** Browse button text. */
    public static final String BROWSE_KEY = TEMPLATES_ROOT_KEY + ".browse";
    /** Reset-to-default button text. */
    public static final String RESET_KEY = TEMPLATES_ROOT_KEY + ".reset";
    /** Restart note text. */
    public static final String RESTART_NOTE_KEY = TEMPLATES_ROOT_KEY + ".restartNote";
    /** System-templates hint; {@code {path}} is replaced with the system templates folder. */
    public static final String SYSTEM_HINT_KEY = TEMPLATES_ROOT_KEY + ".systemHint";

    private final Translator messages = new Translator();

    /** Build the Templates settings pane. */
    public TemplatesSettingsPane() {
        super(12);
        setPadding(new Insets(24));
        setFillWidth(true);

        // ── Title ────────────────────────────────────────────────────────────
        Label title = new Label(messages.translate(TITLE_KEY));
        title.getStyleClass().add("text-label");

        // ── Hint ─────────────────────────────────────────────────────────────
        Label hint = new Label(messages.translate(HINT_KEY));
        hint.setWrapText(true);

        // ── Folder row ───────────────────────────────────────────────────────
        TextField pathField = new TextField();
        // bindBidirectional first copies the property's current value into the field, then keeps
        // the two in sync, so every edit, including the setText calls in the buttons below, is
        // stored at once; this page has no separate apply step.
        pathField.textProperty().bindBidirectional(AppSettings.userTemplatesPathProperty());
        // The field takes the row's spare width so long paths stay readable next to the fixed-size
        // buttons.
        HBox.setHgrow(pathField, Priority.ALWAYS);

        Button browseBtn = new Button(messages.translate(BROWSE_KEY));
        browseBtn.setOnAction(_ -> {
            DirectoryChooser chooser = new DirectoryChooser();
            String current = pathField.getText();
            // Blank text, or a path that is not an existing directory (for example a file, or a
            // folder that was since deleted), leaves the chooser at its default start location
            // instead of failing.
            if (current != null && !current.isBlank()) {
                File dir = new File(current);
                if (dir.isDirectory()) {
                    chooser.setInitialDirectory(dir);
                }
            }
            // The chooser is owned by the window this pane is shown in, so the pane must be in a
            // displayed scene when clicked; a null result means the user cancelled, and then the
            // field and setting stay as they were.
            File selected = chooser.showDialog(browseBtn.getScene().getWindow());
            if (selected != null) {
                pathField.setText(selected.getAbsolutePath());
            }
        });

        Button resetBtn = new Button(messages.translate(RESET_KEY));
        // Because of the binding, writing AppSettings.TEMPLATES_DIR into the field also resets the
        // stored setting.
        resetBtn.setOnAction(_ -> pathField.setText(AppSettings.TEMPLATES_DIR));

        HBox folderRow = new HBox(8, new Label(messages.translate(FOLDER_LABEL_KEY)),
                pathField, browseBtn, resetBtn);
        folderRow.setAlignment(Pos.CENTER_LEFT);

        // ── Restart note ─────────────────────────────────────────────────────
        Label restartNote = new Label(messages.translate(RESTART_NOTE_KEY));
        restartNote.setWrapText(true);

        // ── System templates hint ────────────────────────────────────────────
        Path systemDir = AppSettings.getSystemTemplatesDir();
        // A null system directory is shown as a dash rather than as the word null.
        String systemPath = systemDir != null ? systemDir.toString() : "—";
        // String.replace swaps every literal {path} in the translation; if a translation has no
        // placeholder, the sentence is shown without a path.
        String systemText = messages.translate(SYSTEM_HINT_KEY).replace("{path}", systemPath);
        Label systemHint = new Label(systemText);
        systemHint.setWrapText(true);
        systemHint.getStyleClass().add("text-secondary");

        getChildren().addAll(title, hint, folderRow, restartNote, systemHint);
    }
}

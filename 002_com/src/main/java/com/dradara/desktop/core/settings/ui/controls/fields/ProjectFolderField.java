/*
 * A row of a text field and a "..." button that opens a directory chooser. The chooser starts in
 * the typed folder when that folder exists. It writes the chosen folder's absolute path back into
 * the field, which callers read through getTextField.
 */
package com.dradara.desktop.core.settings.ui.controls.fields;

import java.io.File;

import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.DirectoryChooser;

/**
 * Folder of a new project: a text field with a button that picks the folder in a chooser.
 */
public class ProjectFolderField extends HBox {

    private final TextField textField = new TextField();

    public ProjectFolderField() {
        // The 6 is the spacing between the field and the button.
        super(6);
        Button browse = new Button("...");
        browse.setOnAction(e -> {
            DirectoryChooser chooser = new DirectoryChooser();
            File current = new File(textField.getText());
            // Empty text, or text naming no existing folder, leaves the chooser's start folder at
            // its default.
            if (current.isDirectory()) {
                chooser.setInitialDirectory(current);
            }
            // When the field isn't in a scene yet, the dialog has no owner window.
            File chosen = chooser.showDialog(getScene() == null ? null : getScene().getWindow());
            // Null means the chooser was cancelled, so the typed text stays.
            if (chosen != null) {
                textField.setText(chosen.getAbsolutePath());
            }
        });
        HBox.setHgrow(textField, Priority.ALWAYS);
        getChildren().addAll(textField, browse);
    }

    public TextField getTextField() {
        return textField;
    }
}

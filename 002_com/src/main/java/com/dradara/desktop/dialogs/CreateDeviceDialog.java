/*
 * Collects a name and a source type in a modal dialog and returns whatever device the project's
 * device profile facade gives for that pair. The form is a two-row grid of labelled fields with OK
 * and Cancel buttons. Only four source types are offered, with video preselected. Cancelling,
 * closing the dialog, or entering a name that is blank after trimming returns null.
 */
package com.dradara.desktop.dialogs;

import com.dradara.project.Project;
import com.dradara.sensor.Device;
import com.dradara.desktop.core.MainWindow;
import com.dradara.sdk.SourceType;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public final class CreateDeviceDialog {

    public static final String CREATE_KEY = "Device.Dialog.Create";

    public static final String CREATE_TITLE_KEY = "Device.Dialog.Create.title";

    private static final String CREATE_TITLE_KEY_COPY = "Device.Dialog.Create.title";

    public static final String CREATE_HEADER_KEY = "Device.Dialog.Create.header";

    private static final String CREATE_HEADER_KEY_COPY = "Device.Dialog.Create.header";

    public static final String CREATE_FIELD_NAME_KEY = "Device.Dialog.Create.field.name";

    private static final String CREATE_FIELD_NAME_KEY_COPY = "Device.Dialog.Create.field.name";

    public static final String CREATE_FIELD_TYPE_KEY = "Device.Dialog.Create.field.type";

    private static final String CREATE_FIELD_TYPE_KEY_COPY = "Device.Dialog.Create.field.type";

    /**
     * Blocks until the dialog closes; the project is only used after OK with a non-blank name, and
     * it must be non-null then.
     */
    public static Device createDevice(final Project project) {
        final Dialog<ButtonType> dialog = DialogStyler.style(new Dialog<>());
        dialog.setTitle(localize(CREATE_TITLE_KEY));
        dialog.setHeaderText(localize(CREATE_HEADER_KEY));

        final TextField name = new TextField();
        final ComboBox<SourceType> type = new ComboBox<>();
        type.getItems().setAll(SourceType.VIDEO, SourceType.GPX, SourceType.TELEMIGER, SourceType.IMAGE);
        type.setValue(SourceType.VIDEO);

        final GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        // Padding is top, right, bottom, left: 16 above the grid, 12 on each side, none below.
        grid.setPadding(new Insets(16, 12, 0, 12));
        grid.add(new Label(localize(CREATE_FIELD_NAME_KEY)), 0, 0);
        grid.add(name, 1, 0);
        grid.add(new Label(localize(CREATE_FIELD_TYPE_KEY)), 0, 1);
        grid.add(type, 1, 1);
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        // A dialog closed without any button result is handled the same as Cancel.
        final ButtonType result = dialog.showAndWait().orElse(ButtonType.CANCEL);
        if (result != ButtonType.OK) {
            return null;
        }
        // Trims surrounding whitespace, so "  Cam  " becomes "Cam", and a name made only of spaces
        // becomes empty and is rejected.
        final String title = name.getText() == null ? "" : name.getText().trim();
        if (title.isEmpty()) {
            return null;
        }
        // The device returned for this title and type comes entirely from the facade's findDevice.
        return project.getDeviceProfileFacade().findDevice(title, type.getValue());
    }

    private static String localize(final String key) {
        return MainWindow.getInstance().getLocalized().getString(key);
    }
}

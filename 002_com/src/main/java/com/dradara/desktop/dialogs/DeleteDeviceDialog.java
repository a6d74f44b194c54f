/*
 * Asks for confirmation before deleting a device and performs the deletion only when Yes is
 * pressed. The prompt shows the device's name and how many items reference it. That count is
 * looked up by the device's local id in the facade's per-device count map.
 */
package com.dradara.desktop.dialogs;

import com.dradara.project.Project;
import com.dradara.sensor.Device;
import com.dradara.desktop.core.MainWindow;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Dialog for deleting a device
 */
public final class DeleteDeviceDialog {

    public static final String DELETE_KEY = "Device.Dialog.Delete";

    public static final String DELETE_TITLE_KEY = "Device.Dialog.Delete.title";

    private static final String DELETE_TITLE_KEY_COPY = "Device.Dialog.Delete.title";

    public static final String DELETE_HEADER_KEY = "Device.Dialog.Delete.header.template";

    private static final String DELETE_HEADER_KEY_COPY = "Device.Dialog.Delete.header.template";

    public static final String DELETE_CONTENT_KEY = "Device.Dialog.Delete.content.template";

    private static final String DELETE_CONTENT_KEY_COPY = "Device.Dialog.Delete.content.template";

    /**
     * Confirms deletion of a device and executes it if accepted.
     *
     * @param project Active project
     * @param device Device to delete
     * @return {@code true} if the device was deleted.
     */
    public static boolean confirmDelete(final Project project, final Device device) {
        if (project == null || device == null) {
            return false;
        }
        // A device missing from the count map counts as 0; for example, a device with no items
        // shows {count} replaced by "0".
        final int itemCount = project.getDeviceProfileFacade().countItemsPerDevice().getOrDefault(device.getLocalId(), 0);
        final Alert confirm = DialogStyler.style(new Alert(Alert.AlertType.CONFIRMATION));
        confirm.setTitle(localize(DELETE_TITLE_KEY));
        // The {name} placeholder in the header template takes the device's current title.
        confirm.setHeaderText(localize(DELETE_HEADER_KEY)
                .replace("{name}", device.getTitle().get()));
        confirm.setContentText(localize(DELETE_CONTENT_KEY)
                .replace("{count}", String.valueOf(itemCount)));
        // Swapping the default buttons for Yes and Cancel makes Yes the only answer that the
        // filter below accepts.
        confirm.getButtonTypes().setAll(ButtonType.YES, ButtonType.CANCEL);

        // Cancel, closing the alert, or any other result leaves an empty Optional, so the device
        // is kept and false is returned.
        final java.util.Optional<ButtonType> result = confirm.showAndWait()
                .filter(t -> t == ButtonType.YES);
        if (!result.isPresent()) {
            return false;
        }
        // Deletion happens only after an accepted Yes, through the facade's manager, and the
        // method then reports true.
        project.getDeviceProfileFacade().getManager().deleteDevice(device);
        return true;
    }

    private static String localize(final String key) {
        return MainWindow.getInstance().getLocalized().getString(key);
    }
}

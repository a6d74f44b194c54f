/*
 * Lets the user choose which device of a given source type a source node is linked to.
 * attachDevice takes the type from the source itself and hands off to attachDeviceOfType. That
 * method asks the project's device profile facade for candidates and shows an information alert
 * when there are none. Otherwise it opens a choice dialog preselected with the currently linked
 * device, or the first candidate. Titles are drawn through a converter and cells installed on the
 * dialog's combo box, and a confirmed choice is linked through the facade's manager.
 */
package com.dradara.desktop.dialogs;

import com.dradara.project.Project;
import com.dradara.sensor.Device;
import com.dradara.sensor.SourceNode;
import com.dradara.desktop.core.MainWindow;
import com.dradara.sdk.SourceType;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;
import javafx.util.StringConverter;

/**
 * Dialog for selecting device
 */
public final class AttachDeviceDialog {

    public static final String ATTACH_KEY = "Device.Dialog.Attach";

    public static final String ATTACH_TITLE_KEY = "Device.Dialog.Attach.title";

    private static final String ATTACH_TITLE_KEY_COPY = "Device.Dialog.Attach.title";

    /**
     * Header template whose {source} placeholder is replaced with the source title before the
     * dialog opens.
     */
    public static final String ATTACH_HEADER_KEY = "Device.Dialog.Attach.header.template";

    private static final String ATTACH_HEADER_KEY_COPY = "Device.Dialog.Attach.header.template";

    public static final String ATTACH_NONE_TITLE_KEY = "Device.Dialog.Attach.none.title";

    private static final String ATTACH_NONE_TITLE_KEY_COPY = "Device.Dialog.Attach.none.title";

    public static final String ATTACH_NONE_CONTENT_KEY = "Device.Dialog.Attach.none.content";

    private static final String ATTACH_NONE_CONTENT_KEY_COPY = "Device.Dialog.Attach.none.content";

    /**
     * Returns silently when either argument is null; otherwise the source's own type decides which
     * devices are offered.
     */
    public static void attachDevice(final Project project, final SourceNode source) {
        if (project == null || source == null) {
            return;
        }
        attachDeviceOfType(project, source, source.getType());
    }

    public static void attachDeviceOfType(final Project project, final SourceNode source, final SourceType type) {
        if (project == null || source == null || type == null) {
            return;
        }

        // An empty candidate list ends in an informational alert, so the choice dialog below never
        // opens with nothing to select.
        final List<Device> candidates = project.getDeviceProfileFacade().getDevicesOfType(type);
        if (candidates.isEmpty()) {
            final Alert alert = DialogStyler.style(new Alert(Alert.AlertType.INFORMATION));
            alert.setTitle(localize(ATTACH_NONE_TITLE_KEY));
            alert.setHeaderText(null);
            alert.setContentText(localize(ATTACH_NONE_CONTENT_KEY));
            alert.showAndWait();
            return;
        }

        // The id is null when nothing of this type is linked yet, and the lookup may find no
        // device; in both cases the first candidate is preselected.
        final Long currentId = source.getDeviceIdByType(type);
        final Device current = currentId == null ? null : project.getDeviceManager().findDeviceByLocalId(currentId);
        final Device selected = current != null ? current : candidates.get(0);

        final ChoiceDialog<Device> dialog = DialogStyler.style(new ChoiceDialog<>(selected, candidates));
        dialog.setTitle(localize(ATTACH_TITLE_KEY));
        dialog.setHeaderText(localize(ATTACH_HEADER_KEY).replace("{source}", source.getTitle()));

        // Renders a device as its title and null as an empty string; fromString gives no device,
        // so text is never turned back into one.
        final StringConverter<Device> converter = new StringConverter<Device>() {
            @Override
            public String toString(final Device value) {
                return value == null ? "" : value.getTitle().get();
            }

            @Override
            public Device fromString(final String string) {
                return null;
            }
        };

        // ChoiceDialog offers no direct handle on its combo box, so it is found by the combo-box
        // style class inside the dialog pane; without the converter and cells the list would fall
        // back to the device's toString.
        for (final Node n : dialog.getDialogPane().lookupAll(".combo-box")) {
            if (n instanceof ComboBox) {
                final ComboBox<Device> cb = (ComboBox<Device>) n;
                cb.setConverter(converter);
                cb.setCellFactory(new Callback<ListView<Device>, ListCell<Device>>() {
                    @Override
                    public ListCell<Device> call(final ListView<Device> view) {
                        return new ListCell<Device>() {
                            @Override
                            protected void updateItem(final Device item, final boolean empty) {
                                super.updateItem(item, empty);
                                setText(empty || item == null ? null : item.getTitle().get());
                            }
                        };
                    }
                });
                // The button cell draws the selection in the closed combo box and needs the same
                // title rendering as the list cells.
                cb.setButtonCell(new ListCell<Device>() {
                    @Override
                    protected void updateItem(final Device item, final boolean empty) {
                        super.updateItem(item, empty);
                        setText(empty || item == null ? null : item.getTitle().get());
                    }
                });
            }
        }

        // Items are reloaded from the candidate list and the preselected device is applied again
        // after the cells are set, so what the combo box holds and shows matches the candidates.
        dialog.getItems().clear();
        dialog.getItems().addAll(candidates);
        dialog.setSelectedItem(selected);

        // Cancel gives an empty Optional, so nothing is linked; a present result without a device
        // is ignored as well.
        dialog.showAndWait().ifPresent(chosen -> {
            if (chosen == null) {
                return;
            }
            project.getDeviceProfileFacade().getManager().linkSourceWithType(source, type, chosen);
        });
    }

    /**
     * Looks the key up in the main window's localized bundle, so MainWindow.getInstance() must
     * already return a window.
     */
    private static String localize(final String key) {
        return MainWindow.getInstance().getLocalized().getString(key);
    }
}

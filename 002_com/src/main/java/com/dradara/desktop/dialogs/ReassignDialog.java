/*
 * Lets the user choose which source nodes, matched to a target device by the project's device
 * profile facade, get linked to that device. Null input returns silently, and no matches brings up
 * an information alert. Otherwise a checklist shows every match preselected, backed by a map of
 * boolean properties that the list cells bind to. Once the reassign button is pressed, each node
 * still checked is linked to the device.
 */
package com.dradara.desktop.dialogs;

import com.dradara.project.Project;
import com.dradara.sensor.Device;
import com.dradara.sensor.SourceNode;
import com.dradara.desktop.core.MainWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;

public final class ReassignDialog {
    public static final String ROOT_KEY = "Device.Dialog.Reassign";
    public static final String TITLE_KEY = ROOT_KEY + ".title";
    private static final String TITLE_KEY_COPY = TITLE_KEY;
    public static final String HEADER_TEMPLATE_KEY = ROOT_KEY + ".header.template";
    private static final String HEADER_TEMPLATE_KEY_COPY = HEADER_TEMPLATE_KEY;
    public static final String REASSIGN_BUTTON_KEY = ROOT_KEY + ".button.reassign";
    private static final String REASSIGN_BUTTON_KEY_COPY = REASSIGN_BUTTON_KEY;
    public static final String NONE_TITLE_KEY = ROOT_KEY + ".none.title";
    private static final String NONE_TITLE_KEY_COPY = NONE_TITLE_KEY;
    public static final String NONE_CONTENT_KEY = ROOT_KEY + ".none.content";
    private static final String NONE_CONTENT_KEY_COPY = NONE_CONTENT_KEY;

    public static void showReassignDialog(Project project, Device targetDevice) {
        if (project == null || targetDevice == null) {
            return;
        }

        List<SourceNode> others = project.getDeviceProfileFacade().findMatchingItems(targetDevice);
        if (others.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(getLocalized(NONE_TITLE_KEY));
            alert.setHeaderText(null);
            alert.setContentText(getLocalized(NONE_CONTENT_KEY));
            alert.showAndWait();
            return;
        }

        // Every property starts true, so confirming without changes links all matches.
        Map<SourceNode, BooleanProperty> selection = new HashMap<>();
        for (SourceNode node : others) {
            selection.put(node, new SimpleBooleanProperty(true));
        }

        ListView<SourceNode> list = new ListView<>();
        list.getItems().setAll(others);
        // All cells share the same selection map, so toggles write straight into it and survive
        // scrolling and cell reuse.
        list.setCellFactory(view -> new ReassignCell(selection));
        list.setPrefHeight(360);

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(getLocalized(TITLE_KEY));
        // For example, three matches and a device titled Probe turn "{count}" into "3" and
        // "{name}" into "Probe".
        dialog.setHeaderText(getLocalized(HEADER_TEMPLATE_KEY)
                .replace("{count}", String.valueOf(others.size()))
                .replace("{name}", targetDevice.getTitle().get()));

        ButtonType reassignButton = new ButtonType(getLocalized(REASSIGN_BUTTON_KEY), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(reassignButton, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(list);

        Optional<ButtonType> result = dialog.showAndWait();
        // Closing the window gives an empty result, which counts as Cancel, so only the reassign
        // button goes on to link nodes.
        if (result.orElse(ButtonType.CANCEL) != reassignButton) {
            return;
        }

        // The chosen nodes follow the map's hash order, not the order shown in the list.
        List<SourceNode> chosen = new ArrayList<>();
        for (Map.Entry<SourceNode, BooleanProperty> entry : selection.entrySet()) {
            if (entry.getValue().get()) {
                chosen.add(entry.getKey());
            }
        }

        for (SourceNode node : chosen) {
            project.getDeviceProfileFacade().linkItemToDevice(node, targetDevice);
        }
    }

    /**
     * Each key is looked up in the main window instance's localization object whenever text is
     * needed.
     */
    private static String getLocalized(String key) {
        return MainWindow.getInstance().getLocalized().getString(key);
    }
}

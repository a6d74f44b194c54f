/*
 * Builds the plugin settings pane in two parts: an ordered, editable list of plugin search
 * directories and a development API panel. The list is kept as strings in pluginPaths, filled once
 * from AppSettings. Each add, remove or move then calls savePluginPaths, which stores the list,
 * hands the stored paths to the main window's plugin holder and queues a rescan task. The dev
 * panel saves its enable flag and port at once, and through applyDevApi it starts, stops or
 * restarts the server. When no main window instance exists, only the settings are updated.
 */
package com.dradara.desktop.settings3;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.i18n.Translator;
import com.dradara.desktop.devcontrol.DevControlServer;
import com.dradara.desktop.tasks.plugin.PluginRescanTask;

/**
 * Settings → Plugins. A reorderable list of plugin-search directories bound to
 * {@link AppSettings#getPluginsPaths()} / {@code setPluginsPaths(...)}.
 */
public final class PluginsSettings extends VBox {

    /** i18n group for this screen. */
    private static final String PLUGINS_PREFIX = "Settings.Plugins";

    // ---- Text property keys ---------------------------------------------------

    public static final String TITLE = PLUGINS_PREFIX + ".title";
    public static final String HINT = PLUGINS_PREFIX + ".hint";
    public static final String ADD = PLUGINS_PREFIX + ".add";
    public static final String REMOVE = PLUGINS_PREFIX + ".remove";
    public static final String UP = PLUGINS_PREFIX + ".up";
    public static final String DOWN = PLUGINS_PREFIX + ".down";
    public static final String RESTART_NOTE = PLUGINS_PREFIX + ".restartNote";
    public static final String DEV_API_TITLE = PLUGINS_PREFIX + ".devApi.title";
    public static final String DEV_API_ENABLE = PLUGINS_PREFIX + ".devApi.enable";
    public static final String DEV_API_PORT = PLUGINS_PREFIX + ".devApi.port";
    public static final String DEV_API_HINT = PLUGINS_PREFIX + ".devApi.hint";
    public static final String DEV_API_EXAMPLE_HEADER = PLUGINS_PREFIX + ".devApi.exampleHeader";

    private final Translator translator = new Translator();
    /**
     * Backing list for the ListView. Its order is the saved search order, and only the add handler
     * stops duplicates.
     */
    private final ObservableList<String> pluginPaths = FXCollections.observableArrayList();

    public PluginsSettings() {
        super(12.0);
        setPadding(new Insets(24));
        setFillWidth(true);

        Label title = new Label(translator.localize(TITLE));
        title.getStyleClass().add("text-label");

        Label hint = new Label(translator.localize(HINT));
        hint.setWrapText(true);

        // Load initial values from settings
        for (Path p : AppSettings.getPluginsPaths()) {
            // Loaded once at construction; changes made to the setting elsewhere later do not
            // reach this list.
            pluginPaths.add(p.toString());
        }

        ListView<String> list = new ListView<>(pluginPaths);
        list.setPrefHeight(200);
        VBox.setVgrow(list, Priority.ALWAYS);

        Button add = new Button(translator.localize(ADD));
        Button remove = new Button(translator.localize(REMOVE));
        Button up = new Button(translator.localize(UP));
        Button down = new Button(translator.localize(DOWN));

        // These bindings only check that something is selected. Up and down stay enabled on the
        // first and last rows, so their handlers check bounds themselves.
        remove.disableProperty().bind(list.getSelectionModel().selectedItemProperty().isNull());
        up.disableProperty().bind(list.getSelectionModel().selectedItemProperty().isNull());
        down.disableProperty().bind(list.getSelectionModel().selectedItemProperty().isNull());

        add.setOnAction(e -> {
            DirectoryChooser dc = new DirectoryChooser();
            // The button must already be in a shown scene to find its owner window. showDialog
            // returns null when the user cancels, and then nothing changes.
            File f = dc.showDialog(add.getScene().getWindow());
            if (f != null) {
                String path = f.getAbsolutePath();
                // Duplicates are found by exact absolute-path string, so the same directory
                // written two different ways counts as two entries.
                if (!pluginPaths.contains(path)) {
                    pluginPaths.add(path);
                    savePluginPaths();
                }
            }
        });

        remove.setOnAction(e -> {
            int idx = list.getSelectionModel().getSelectedIndex();
            if (idx >= 0) {
                pluginPaths.remove(idx);
                savePluginPaths();
            }
        });

        up.setOnAction(e -> {
            int idx = list.getSelectionModel().getSelectedIndex();
            // Index 0 cannot move up. For example, idx 2 is removed and reinserted at 1, and then
            // the selection moves to 1.
            if (idx > 0) {
                String item = pluginPaths.remove(idx);
                pluginPaths.add(idx - 1, item);
                // The selection is set again so it follows the moved entry, and repeated clicks
                // keep moving the same directory.
                list.getSelectionModel().select(idx - 1);
                savePluginPaths();
            }
        });

        down.setOnAction(e -> {
            int idx = list.getSelectionModel().getSelectedIndex();
            // The last row cannot move down. With 3 entries, idx 2 is ignored, while idx 0 moves
            // to 1.
            if (idx >= 0 && idx < pluginPaths.size() - 1) {
                String item = pluginPaths.remove(idx);
                pluginPaths.add(idx + 1, item);
                list.getSelectionModel().select(idx + 1);
                savePluginPaths();
            }
        });

        HBox buttons = new HBox(8.0, add, remove, up, down);
        buttons.setAlignment(Pos.CENTER_LEFT);

        Label note = new Label(translator.localize(RESTART_NOTE));
        note.setWrapText(true);

        getChildren().addAll(title, hint, list, buttons, note);

        // --- Development API panel -----------------------------------------------
        getChildren().add(new Separator());
        getChildren().add(devApiPanel());
    }

    /**
     * Build the "Development API" panel — enable toggle, port spinner, live example
     * URL. Persists {@link AppSettings#devApiEnabledProperty()} and
     * {@link AppSettings#devApiPortProperty()} immediately and applies the new
     * configuration to the live dev server (start / stop / restart on a new port).
     */
    private VBox devApiPanel() {
        Label header = new Label(translator.localize(DEV_API_TITLE));
        header.getStyleClass().add("text-label");

        CheckBox enable = new CheckBox(translator.localize(DEV_API_ENABLE));
        enable.setSelected(AppSettings.devApiEnabledProperty().get());

        Label portLabel = new Label(translator.localize(DEV_API_PORT));
        // Ports are limited to 1024–65535, and the spinner starts at the stored port.
        Spinner<Integer> port = new Spinner<>(new SpinnerValueFactory
            .IntegerSpinnerValueFactory(1024, 65_535, AppSettings.devApiPortProperty().get()));
        port.setEditable(true);
        port.setPrefWidth(110);
        // The port can only be edited while the API is enabled.
        port.disableProperty().bind(enable.selectedProperty().not());
        HBox portRow = new HBox(8.0, portLabel, port);
        portRow.setAlignment(Pos.CENTER_LEFT);

        Label exampleHeader = new Label(translator.localize(DEV_API_EXAMPLE_HEADER));
        SimpleStringProperty example = new SimpleStringProperty();
        Label exampleLabel = new Label();
        exampleLabel.textProperty().bind(example);
        exampleLabel.setStyle(
            "-fx-font-family: 'Consolas', 'Courier New', monospace;"
          + " -fx-padding: 4 8;"
          + " -fx-background-color: -fx-control-inner-background;"
          + " -fx-background-radius: 4;");

        // Rebuilds the sample request URL from the current spinner value. It runs once right away
        // so the label is not empty before the first change.
        Runnable refreshExample = () -> example.set(
            "GET http://127.0.0.1:" + port.getValue() + "/api/plugins/v1/plugin/reload/{uid}");
        refreshExample.run();

        Label hint = new Label(translator.localize(DEV_API_HINT));
        hint.setWrapText(true);
        hint.setStyle("-fx-opacity: 0.7;");

        // The setting is saved before the server is updated, and the server then uses the port the
        // spinner shows at that moment.
        enable.selectedProperty().addListener((obs, old, nv) -> {
            AppSettings.devApiEnabledProperty().set(nv);
            applyDevApi(nv, (int) port.getValue());
        });
        port.valueProperty().addListener((obs, old, nv) -> {
            if (nv == null) return;
            AppSettings.devApiPortProperty().set(nv);
            refreshExample.run();
            // While the API is disabled, a port change is only saved; the new port takes effect
            // when it is next enabled. While enabled, a change from 8080 to 8081 restarts the
            // server on 8081.
            if (enable.isSelected()) {
                applyDevApi(true, nv);
            }
        });

        return new VBox(8.0, header, enable, portRow, exampleHeader, exampleLabel, hint);
    }

    /**
     * Start / stop / restart the dev API server to match the requested
     * configuration.
     */
    private static void applyDevApi(boolean enabled, int port) {
        // With no main window instance, the server is not touched; callers have already saved the
        // settings.
        MainWindow mw = MainWindow.getInstance();
        if (mw == null) {
            return;
        }
        DevControlServer server = mw.getDevControlServer();
        if (enabled) {
            // restart serves both the first start and a port change.
            server.restart(port);
        } else {
            server.stop();
        }
    }

    private void savePluginPaths() {
        // Blank entries are skipped, so the saved list can be shorter than the displayed list.
        List<java.nio.file.Path> paths = new ArrayList<>(pluginPaths.size());
        for (String s : pluginPaths) {
            if (s != null && !s.isBlank()) {
                paths.add(Paths.get(s));
            }
        }
        AppSettings.setPluginsPaths(paths);

        MainWindow mw = MainWindow.getInstance();
        if (mw != null) {
            // The plugin holder gets the paths as read back from AppSettings, not the local string
            // list. A rescan is then queued on the main processor so the new directories are
            // searched.
            mw.getPlagins().setPluginsPaths(AppSettings.getPluginsPaths());
            mw.getProcessorMain().addTask(new PluginRescanTask(this, mw.getPlagins()));
        }
    }
}

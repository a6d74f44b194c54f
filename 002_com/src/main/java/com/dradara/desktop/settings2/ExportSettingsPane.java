/*
 * Builds a JavaFX form that edits a project's export settings: two pixel-size override blocks, one
 * frame-rate override block and an export-folder field, stacked under translated headers. Each
 * override block turns the stored Optional override into a nullable value, shows it (or the app
 * default) in spinners, and writes changes back through setter method references on the project's
 * settings. Only the checkbox listeners clear an override, by passing null, and then reset the
 * spinners to the default. Spinner listeners forward values only while their checkbox is selected.
 * The folder field writes its text into a named setting and saves it on every change, and the
 * Browse button goes through the same path by setting that text.
 */
package com.dradara.desktop.settings2;

import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.i18n.Translator;
import com.dradara.project.Project;
import com.dradara.project.devices.ProjectSettings;
import com.dradara.project.model.Setting;

import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

/**
 * The Export tab of the project-settings dialog: video export
 * size/FPS overrides, layer export size override, and the export folder.
 *
 * <p>Each override block is a checkbox followed by either a pair of
 * pixel spinners or a FPS spinner; the spinners are disabled while
 * the override is off, showing the app default instead.</p>
 */
public final class ExportSettingsPane extends VBox {

    /**
     * Every key below is built from this prefix and is passed to the translator for display text.
     */
    private static final String EXPORT_KEY_PREFIX = "ProjectSettings.Export";
    public static final String GROUP_VIDEO = EXPORT_KEY_PREFIX + ".group.video";
    public static final String GROUP_LAYER = EXPORT_KEY_PREFIX + ".group.layer";
    public static final String GROUP_FOLDER = EXPORT_KEY_PREFIX + ".group.folder";
    public static final String WIDTH = EXPORT_KEY_PREFIX + ".width";
    public static final String HEIGHT = EXPORT_KEY_PREFIX + ".height";
    public static final String FPS = EXPORT_KEY_PREFIX + ".fps";
    public static final String OVERRIDE = EXPORT_KEY_PREFIX + ".override";
    public static final String FOLDER_HINT = EXPORT_KEY_PREFIX + ".folder.hint";
    public static final String BROWSE = EXPORT_KEY_PREFIX + ".browse";

    private final Translator localizer = new Translator();

    /**
     * Builds the Export pane bound to <code>project</code>; export sizes and
     * FPS are overrides on the project's {@link ProjectSettings}
     * (with {@link AppSettings} defaults while they are off), the export
     * folder is the <code>Source.Dialog.Export.Video</code> setting.
     *
     * @param project the project to read the overrides from
     */
    public ExportSettingsPane(Project project) {
        super(18);
        setPadding(new Insets(24));
        setFillWidth(true);

        ProjectSettings settings = project.getSettings();
        // Defaults are read once, when the pane is built; they fill spinners whose override is
        // absent and are restored when an override is switched off.
        int defaultWidth = AppSettings.defaultExportVideoWidthProperty().get();
        int defaultHeight = AppSettings.defaultExportVideoHeightProperty().get();
        double defaultFps = AppSettings.defaultExportVideoFpsProperty().get();
        int defaultLayerWidth = AppSettings.defaultExportLayerWidthProperty().get();
        int defaultLayerHeight = AppSettings.defaultExportLayerHeightProperty().get();

        // The argument order is the top-to-bottom layout; orElse(null) turns each absent Optional
        // into the null that the builders treat as "no override".
        getChildren().addAll(
                createHeader(GROUP_VIDEO),
                createSizeOverride(
                        settings.getExportVideoWidthOverride().orElse(null),
                        settings.getExportVideoHeightOverride().orElse(null),
                        defaultWidth, defaultHeight,
                        settings::setExportVideoWidthOverride, settings::setExportVideoHeightOverride),
                createFpsOverride(
                        settings.getExportVideoFpsOverride().orElse(null), defaultFps,
                        settings::setExportVideoFpsOverride),
                createHeader(GROUP_LAYER),
                createSizeOverride(
                        settings.getExportLayerWidthOverride().orElse(null),
                        settings.getExportLayerHeightOverride().orElse(null),
                        defaultLayerWidth, defaultLayerHeight,
                        settings::setExportLayerWidthOverride, settings::setExportLayerHeightOverride),
                createHeader(GROUP_FOLDER),
                createFolderField(project));
    }

    private Label createHeader(String key) {
        Label header = new Label(localizer.translate(key));
        header.getStyleClass().add("text-h3");
        return header;
    }

    /**
     * The pixel-override block: an override checkbox plus a width/height pair
     * of spinners that take effect only while the checkbox is on.
     */
    private VBox createSizeOverride(Integer widthOverride, Integer heightOverride,
            int defaultWidth, int defaultHeight,
            Consumer<Integer> widthConsumer, Consumer<Integer> heightConsumer) {
        // The block counts as overridden if either dimension is set, so a stored width with no
        // height still ticks the box, and the height spinner then starts at the default.
        boolean override = widthOverride != null || heightOverride != null;
        CheckBox overrideBox = new CheckBox(localizer.translate(OVERRIDE));
        overrideBox.setSelected(override);

        // Range is 16 to 7680 pixels in steps of 2, starting at the override when present,
        // otherwise at the default.
        Spinner<Integer> widthSpinner = new Spinner<>(16, 7680,
                widthOverride != null ? widthOverride : defaultWidth, 2);
        Spinner<Integer> heightSpinner = new Spinner<>(16, 7680,
                heightOverride != null ? heightOverride : defaultHeight, 2);
        widthSpinner.setEditable(true);
        heightSpinner.setEditable(true);
        // A disabled spinner keeps the default on view without letting it be edited while no
        // override applies.
        widthSpinner.setDisable(!override);
        heightSpinner.setDisable(!override);

        // Ticking the box stores the current spinner values at once; for example, with a default
        // width of 1920 and no edits, 1920 becomes the explicit width override.
        overrideBox.selectedProperty().addListener((obs, wasOn, isOn) -> {
            widthSpinner.setDisable(!isOn);
            heightSpinner.setDisable(!isOn);
            if (isOn) {
                widthConsumer.accept(widthSpinner.getValue());
                heightConsumer.accept(heightSpinner.getValue());
            } else {
                // The overrides are cleared before the spinners are reset; the reset fires the
                // value listeners, but the box is already unselected, so the default is not
                // written back.
                widthConsumer.accept(null);
                heightConsumer.accept(null);
                // Show the app default again while the override is off.
                widthSpinner.getValueFactory().setValue(defaultWidth);
                heightSpinner.getValueFactory().setValue(defaultHeight);
            }
        });
        // The isSelected guard keeps edits and the reset to defaults from creating an override
        // while the box is off; a null value is never forwarded.
        widthSpinner.valueProperty().addListener((obs, prev, value) -> {
            if (overrideBox.isSelected() && value != null) {
                widthConsumer.accept(value);
            }
        });
        heightSpinner.valueProperty().addListener((obs, prev, value) -> {
            if (overrideBox.isSelected() && value != null) {
                heightConsumer.accept(value);
            }
        });

        HBox sizeRow = new HBox(12, createSpinnerRow(WIDTH, widthSpinner), createSpinnerRow(HEIGHT, heightSpinner));
        sizeRow.setAlignment(Pos.CENTER_LEFT);
        // The 24 px left inset nests the spinner row under its checkbox.
        sizeRow.setPadding(new Insets(0, 0, 0, 24));
        return new VBox(8, overrideBox, sizeRow);
    }

    /** The FPS-override block: an override checkbox plus one FPS spinner. */
    private VBox createFpsOverride(Double fpsOverride, double defaultFps, Consumer<Double> fpsConsumer) {
        // Unlike the size block, there is a single value, so the override is on exactly when the
        // stored FPS is present.
        boolean override = fpsOverride != null;
        CheckBox overrideBox = new CheckBox(localizer.translate(OVERRIDE));
        overrideBox.setSelected(override);

        // Range is 1 to 120 frames per second, stepping by whole frames but holding a double, so
        // fractional stored rates can still be shown.
        Spinner<Double> fpsSpinner = new Spinner<>(1.0, 120.0,
                fpsOverride != null ? fpsOverride : defaultFps, 1.0);
        fpsSpinner.setEditable(true);
        fpsSpinner.setDisable(!override);

        overrideBox.selectedProperty().addListener((obs, wasOn, isOn) -> {
            fpsSpinner.setDisable(!isOn);
            if (isOn) {
                fpsConsumer.accept(fpsSpinner.getValue());
            } else {
                fpsConsumer.accept(null);
                // Reset after clearing, as in the size block; the value listener sees the
                // unchecked box and ignores it.
                fpsSpinner.getValueFactory().setValue(defaultFps);
            }
        });
        fpsSpinner.valueProperty().addListener((obs, prev, value) -> {
            if (overrideBox.isSelected() && value != null) {
                fpsConsumer.accept(value);
            }
        });

        Label fpsLabel = new Label(localizer.translate(FPS) + ":");
        // The 120 px minimum width matches createSpinnerRow, so this label lines up with the width
        // and height labels.
        fpsLabel.setMinWidth(120);
        HBox fpsRow = new HBox(6, fpsLabel, fpsSpinner);
        fpsRow.setAlignment(Pos.CENTER_LEFT);
        fpsRow.setPadding(new Insets(0, 0, 0, 24));
        return new VBox(8, overrideBox, fpsRow);
    }

    /**
     * Shared by the width and height spinners so both get the same label column.
     */
    private HBox createSpinnerRow(String key, Spinner<Integer> spinner) {
        Label label = new Label(localizer.translate(key) + ":");
        label.setMinWidth(120);
        HBox row = new HBox(6, label, spinner);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * The export-folder setting as a text field with a Browse
     * button; edits persist immediately.
     */
    private VBox createFolderField(Project project) {
        // The setting is looked up by this key and created with an empty value if missing, so the
        // field always has a setting to write to.
        Setting folderSetting = project.getSettings().getOrCreateSetting("Source.Dialog.Export.Video", "");

        TextField folderField = new TextField(folderSetting.getValue());
        folderField.setPrefWidth(420);

        Button browse = new Button(localizer.translate(BROWSE));
        browse.setOnAction((ActionEvent event) -> {
            DirectoryChooser chooser = new DirectoryChooser();
            String current = folderField.getText();
            // The chooser opens in the typed folder only when it names an existing directory;
            // otherwise it uses its own starting location.
            if (current != null && !current.isBlank()) {
                java.io.File initialDir = new java.io.File(current);
                if (initialDir.isDirectory()) {
                    chooser.setInitialDirectory(initialDir);
                }
            }
            // The owner window is null while the pane has not been placed in a scene.
            java.io.File selected = chooser.showDialog(ExportSettingsPane.this.getScene() == null
                    ? null : ExportSettingsPane.this.getScene().getWindow());
            if (selected != null) {
                // Setting the text fires the text listener, which persists the path; no separate
                // save is needed here.
                folderField.setText(selected.getAbsolutePath());
            }
        });
        // Every keystroke updates and saves the setting, and a null text is stored as an empty
        // string.
        folderField.textProperty().addListener((obs, prev, value) -> {
            folderSetting.setValue(value == null ? "" : value);
            project.getSettingDb().saveSetting(folderSetting);
        });

        HBox folderRow = new HBox(8, folderField, browse);
        folderRow.setAlignment(Pos.CENTER_LEFT);

        Label hint = new Label(localizer.translate(FOLDER_HINT));
        hint.getStyleClass().add("text-body");
        // Wrapping lets a long translated hint fit the pane width instead of widening the layout.
        hint.setWrapText(true);
        return new VBox(6, folderRow, hint);
    }
}

/*
 * Builds a form of project default values in three headed sections: canvas size and checkerboard,
 * video export size and frame rate, and layer export size. Each numeric row is a spinner seeded
 * once from AppSettings, and every non-null change goes back through a callback that sets the
 * matching property. The checkbox row is bound both ways to its property instead. The export width
 * and height keys are used in both export sections, so those labels repeat under each heading.
 */
package com.dradara.desktop.settings3;

import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

import javafx.beans.property.BooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.i18n.Translator;

/**
 * Settings → Project defaults. Front-end controls bound to
 * {@link AppSettings}.
 */
public final class ProjectDefaultsSettings extends VBox {

    // ---- Translation-property key prefixes -------------------------------------

    /** i18n group for this screen. */
    private static final String PROJECT_DEFAULTS_PREFIX = "Settings.ProjectDefaults";

    /** i18n group prefix for the default canvas resolution keys. */
    public static final String CANVAS = PROJECT_DEFAULTS_PREFIX + ".canvas";
    /**
     * Keys are built by concatenation, so this one is "Settings.ProjectDefaults.canvas.width".
     */
    public static final String CANVAS_WIDTH = CANVAS + ".width";
    public static final String CANVAS_HEIGHT = CANVAS + ".height";
    public static final String CANVAS_CHECKERBOARD = CANVAS + ".checkerboard";

    /** i18n group prefix for the video export defaults. */
    public static final String EXPORT_VIDEO = PROJECT_DEFAULTS_PREFIX + ".export.video";

    /** i18n group prefix for the layer export defaults. */
    public static final String EXPORT_LAYER = PROJECT_DEFAULTS_PREFIX + ".export.layer";

    /** i18n key stem for the width field. */
    public static final String EXPORT_WIDTH = PROJECT_DEFAULTS_PREFIX + ".export.width";

    /** i18n key stem for the height field. */
    public static final String EXPORT_HEIGHT = PROJECT_DEFAULTS_PREFIX + ".export.height";

    /** i18n key stem for the frame-rate field. */
    public static final String EXPORT_FPS = PROJECT_DEFAULTS_PREFIX + ".export.fps";

    /** Fixed label column width. */
    private static final double LABEL_WIDTH = 220.0;

    /**
     * Turns the keys into the text for headings, row labels and the checkbox.
     */
    private final Translator translator = new Translator();

    public ProjectDefaultsSettings() {
        super(16.0);
        setPadding(new Insets(24));
        setFillWidth(true);

        // Children appear in this order, with each heading above its own rows. The export width
        // and height keys appear twice, once for video and once for layer.
        getChildren().addAll(
                heading(CANVAS),
                intSettingRow(CANVAS_WIDTH,
                        AppSettings.defaultCanvasWidthProperty().get(),
                        v -> AppSettings.defaultCanvasWidthProperty().set(v)),
                intSettingRow(CANVAS_HEIGHT,
                        AppSettings.defaultCanvasHeightProperty().get(),
                        v -> AppSettings.defaultCanvasHeightProperty().set(v)),
                checkSettingRow(CANVAS_CHECKERBOARD,
                        AppSettings.defaultCanvasShowCheckerboardProperty()),

                heading(EXPORT_VIDEO),
                intSettingRow(EXPORT_WIDTH,
                        AppSettings.defaultExportVideoWidthProperty().get(),
                        v -> AppSettings.defaultExportVideoWidthProperty().set(v)),
                intSettingRow(EXPORT_HEIGHT,
                        AppSettings.defaultExportVideoHeightProperty().get(),
                        v -> AppSettings.defaultExportVideoHeightProperty().set(v)),
                doubleSettingRow(EXPORT_FPS,
                        AppSettings.defaultExportVideoFpsProperty().get(),
                        v -> AppSettings.defaultExportVideoFpsProperty().set(v)),

                heading(EXPORT_LAYER),
                intSettingRow(EXPORT_WIDTH,
                        AppSettings.defaultExportLayerWidthProperty().get(),
                        v -> AppSettings.defaultExportLayerWidthProperty().set(v)),
                intSettingRow(EXPORT_HEIGHT,
                        AppSettings.defaultExportLayerHeightProperty().get(),
                        v -> AppSettings.defaultExportLayerHeightProperty().set(v))
        );
    }

    /**
     * Section title styled with the "text-h3" class; it has no fixed width, unlike the row labels.
     */
    private Label heading(String textProperty) {
        Label label = new Label(translator.localize(textProperty));
        label.getStyleClass().add("text-h3");
        return label;
    }

    private HBox intSettingRow(String labelProperty, int initial, java.util.function.IntConsumer onChanged) {
        Label label = new Label(translator.localize(labelProperty));
        label.setMinWidth(LABEL_WIDTH);

        // Range 16–7680 with an arrow step of 2, so 1920 becomes 1922 after one up click.
        Spinner<Integer> spinner = new Spinner<>(16, 7680, initial, 2);
        spinner.setEditable(true);
        // The listener is added after the spinner is created with its initial value, so seeding
        // does not call onChanged. Null values are skipped, and non-null values are unboxed into
        // the IntConsumer.
        spinner.valueProperty().addListener((o, ov, nv) -> {
            if (nv != null) {
                onChanged.accept(nv);
            }
        });

        HBox row = new HBox(12.0, label, spinner);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private HBox doubleSettingRow(String labelProperty, double initial, java.util.function.DoubleConsumer onChanged) {
        Label label = new Label(translator.localize(labelProperty));
        label.setMinWidth(LABEL_WIDTH);

        // Range 1.0–120.0 with a step of 1.0, so 29.97 becomes 30.97 after one up click.
        Spinner<Double> spinner = new Spinner<>(1.0, 120.0, initial, 1.0);
        spinner.setEditable(true);
        spinner.valueProperty().addListener((o, ov, nv) -> {
            if (nv != null) {
                onChanged.accept(nv);
            }
        });

        HBox row = new HBox(12.0, label, spinner);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private HBox checkSettingRow(String labelProperty, BooleanProperty property) {
        CheckBox check = new CheckBox(translator.localize(labelProperty));
        // A two-way binding: the checkbox takes the property's current value now, and later
        // changes on either side reach the other, unlike the one-way spinner rows.
        check.selectedProperty().bindBidirectional(property);
        // No fixed-width label column here, since the checkbox carries its own text.
        HBox row = new HBox(check);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }
}

/*
 * Builds the per-project canvas settings pane, with two groups: canvas width and height, and the
 * checkerboard background. Each group pairs an override checkbox with value controls, and
 * listeners write every change straight into the project's ProjectSettings, with no separate apply
 * step. Turning an override off stores null and resets the controls to the application-wide
 * default. The controls stay disabled while their override is off, so values reach the settings
 * only while the box is checked.
 */
package com.dradara.desktop.settings2;

import com.dradara.project.Project;
import com.dradara.project.devices.ProjectSettings;
import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.i18n.Translator;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Per-project settings pane for Mixel — canvas dimension overrides
 * and editor appearance overrides (checkerboard background).
 */
public final class MixelSettingsPane extends VBox {

    /**
     * Each key is PREFIX plus a suffix and is resolved through localizer; for example, KEY_WIDTH
     * becomes "ProjectSettings.Mixel.width".
     */
    private static final String PREFIX                    = "ProjectSettings.Mixel";
    public static final String KEY_GROUP_CANVAS           = PREFIX + ".group.canvas";
    public static final String KEY_GROUP_EDITOR           = PREFIX + ".group.editor";
    public static final String KEY_WIDTH                  = PREFIX + ".width";
    public static final String KEY_HEIGHT                 = PREFIX + ".height";
    public static final String KEY_OVERRIDE               = PREFIX + ".override";
    public static final String KEY_CHECKERBOARD           = PREFIX + ".checkerboard";

    private static final double LABEL_MIN_WIDTH = 120.0;

    private final Translator localizer = new Translator();

    /**
     * Lays out the four children 18 px apart in a fixed order: canvas heading, canvas section,
     * editor heading, editor section.
     */
    public MixelSettingsPane(Project project) {
        super(18);
        setPadding(new Insets(24));
        setFillWidth(true);

        ProjectSettings settings = project.getSettings();

        getChildren().addAll(
                createSectionLabel(KEY_GROUP_CANVAS),
                createCanvasSection(settings),
                createSectionLabel(KEY_GROUP_EDITOR),
                createEditorSection(settings)
        );
    }

    // -- Section label --------------------------------------------------------

    private Label createSectionLabel(String key) {
        Label label = new Label(localizer.translate(key));
        label.getStyleClass().add("text-h3");
        return label;
    }

    // -- Canvas section -------------------------------------------------------

    private VBox createCanvasSection(ProjectSettings settings) {
        // The two Optionals become nullable Integers, and a single stored dimension is enough to
        // count as an override: with only a width saved, the box starts checked and the height
        // spinner shows the default.
        Integer widthOverride  = settings.getCanvasWidthOverride().orElse(null);
        Integer heightOverride = settings.getCanvasHeightOverride().orElse(null);
        // The defaults are read once and captured by the listener below, so a later change to the
        // app default is not used for the reset until the pane is rebuilt.
        int defaultW = AppSettings.defaultCanvasWidthProperty().get();
        int defaultH = AppSettings.defaultCanvasHeightProperty().get();
        boolean hasOverride = widthOverride != null || heightOverride != null;

        CheckBox overrideCheck = new CheckBox(localizer.translate(KEY_OVERRIDE));
        overrideCheck.setSelected(hasOverride);

        // Spinners are created once and reused across toggle cycles.
        Spinner<Integer> wSpin = new Spinner<>(16, 7680,
                widthOverride  != null ? widthOverride  : defaultW, 2);
        // Both spinners accept 16 to 7680 and step by 2, starting at the stored override or else
        // the default; with no override and a default width of 1024, the width spinner shows 1024.
        Spinner<Integer> hSpin = new Spinner<>(16, 7680,
                heightOverride != null ? heightOverride : defaultH, 2);
        wSpin.setEditable(true);
        hSpin.setEditable(true);
        wSpin.setDisable(!hasOverride);
        hSpin.setDisable(!hasOverride);

        // Checking the box writes both current spinner values, so a width-only override becomes a
        // full one. Unchecking clears both settings before resetting the spinners. The reset does
        // not write the defaults back, because the value listeners below only write while the box
        // is selected, and it is already unselected here.
        overrideCheck.selectedProperty().addListener((obs, old, selected) -> {
            wSpin.setDisable(!selected);
            hSpin.setDisable(!selected);
            if (selected) {
                settings.setCanvasWidthOverride(wSpin.getValue());
                settings.setCanvasHeightOverride(hSpin.getValue());
            } else {
                settings.setCanvasWidthOverride(null);
                settings.setCanvasHeightOverride(null);
                wSpin.getValueFactory().setValue(defaultW);
                hSpin.getValueFactory().setValue(defaultH);
            }
        });

        // Persists each new value only while the override is on; null values are skipped.
        wSpin.valueProperty().addListener((obs, ov, nv) -> {
            if (overrideCheck.isSelected() && nv != null)
                settings.setCanvasWidthOverride(nv);
        });
        hSpin.valueProperty().addListener((obs, ov, nv) -> {
            if (overrideCheck.isSelected() && nv != null)
                settings.setCanvasHeightOverride(nv);
        });

        // Places the width and height rows side by side, indented 24 px so they sit under the
        // checkbox.
        HBox spinRow = new HBox(12,
                createSpinnerRow(KEY_WIDTH,  wSpin),
                createSpinnerRow(KEY_HEIGHT, hSpin));
        spinRow.setAlignment(Pos.CENTER_LEFT);
        spinRow.setPadding(new Insets(0, 0, 0, 24));

        return new VBox(8, overrideCheck, spinRow);
    }

    private HBox createSpinnerRow(String labelKey, Spinner<Integer> spinner) {
        Label lbl = new Label(localizer.translate(labelKey) + ":");
        lbl.setMinWidth(LABEL_MIN_WIDTH);
        HBox row = new HBox(6, lbl, spinner);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    // -- Editor section -------------------------------------------------------

    private VBox createEditorSection(ProjectSettings settings) {
        // Both editor checkboxes are created here; the first reuses the same override label text
        // as the canvas group.
        CheckBox overrideCheck = new CheckBox(localizer.translate(KEY_OVERRIDE));
        CheckBox boardCheck    = new CheckBox(localizer.translate(KEY_CHECKERBOARD));

        // The board checkbox starts from isCanvasShowCheckerboard(), while the global default is
        // only applied when the override is switched off.
        boolean hasOverride = settings.getCanvasShowCheckerboardOverride().isPresent();
        boolean override    = settings.isCanvasShowCheckerboard();
        boolean global      = AppSettings.defaultCanvasShowCheckerboardProperty().get();

        overrideCheck.setSelected(hasOverride);
        boardCheck.setSelected(override);
        boardCheck.setDisable(!hasOverride);

        // Follows the canvas logic: clear the override to null first, then show the global value;
        // the board listener ignores that change because the override box is already unchecked.
        overrideCheck.selectedProperty().addListener((obs, old, selected) -> {
            boardCheck.setDisable(!selected);
            if (selected) {
                settings.setCanvasShowCheckerboardOverride(boardCheck.isSelected());
            } else {
                settings.setCanvasShowCheckerboardOverride(null);
                boardCheck.setSelected(global);
            }
        });
        boardCheck.selectedProperty().addListener((obs, old, v) -> {
            if (overrideCheck.isSelected())
                settings.setCanvasShowCheckerboardOverride(v);
        });

        VBox section = new VBox(6, overrideCheck, boardCheck);
        section.setPadding(new Insets(0, 0, 0, 0));
        return section;
    }
}

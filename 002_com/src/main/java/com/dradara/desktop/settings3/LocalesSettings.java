/*
 * Builds the locale settings pane as two labeled rows, UI language and timezone, stacked in a
 * vertical box. Each row's combo box is preselected once from a shared static property, and the
 * user's later picks are written back to that property. The two rows share one helper, which sizes
 * and aligns the label and control so they line up.
 */
package com.dradara.desktop.settings3;

import java.time.ZoneId;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.controls.TimeZoneComboBox;
import com.dradara.desktop.i18n.LocalizationManager;
import com.dradara.desktop.i18n.LocalizationManager.LocaleOption;
import com.dradara.desktop.i18n.Translator;

/**
 * Settings → Locales. Front-end controls bound to
 * {@link LocalizationManager} (UI language) and {@link AppSettings} (timezone).
 */
public final class LocalesSettings extends VBox {

    /** i18n group for this screen. */
    private static final String LOCALES_PREFIX = "Settings.Locales";

    // ---- Text property keys ---------------------------------------------------

    public static final String LANGUAGE = LOCALES_PREFIX + ".language";
    public static final String TIMEZONE = LOCALES_PREFIX + ".timezone";

    /** Fixed label column width. */
    private static final double LABEL_WIDTH = 220.0;

    /**
     * Turns the text keys into the label strings that labeledRow shows.
     */
    private final Translator translator = new Translator();

    public LocalesSettings() {
        super(16.0);
        setPadding(new Insets(24));
        setFillWidth(true);

        // Rows appear in this order: language above timezone. Each combo reads its setting only
        // here, so a change made to the property elsewhere later is not pushed back into the
        // combo.
        getChildren().addAll(languageRow(), timezoneRow());
    }

    private HBox languageRow() {
        ComboBox<LocaleOption> combo = new ComboBox<>(LocalizationManager.getOptions());
        combo.getSelectionModel()
                .select(LocalizationManager.selectedLocaleProperty().get());
        // Select comes before the listener is added, so the initial selection does not write the
        // same value back. Null selections are ignored, so clearing the combo keeps the last
        // chosen locale.
        combo.getSelectionModel().selectedItemProperty().addListener((o, ov, nv) -> {
            if (nv != null) {
                LocalizationManager.selectedLocaleProperty().set(nv);
            }
        });
        return labeledRow(LANGUAGE, combo);
    }

    private HBox timezoneRow() {
        TimeZoneComboBox combo = new TimeZoneComboBox(false);
        // Same pattern as the language row: preselect from the stored zone first, then write back
        // only non-null user choices.
        combo.getSelectionModel().select(AppSettings.selectedZoneIdProperty().get());
        combo.getSelectionModel().selectedItemProperty().addListener((o, ov, nv) -> {
            if (nv != null) {
                // The cast needs every selected item to be a ZoneId; any other item type would
                // throw ClassCastException here.
                AppSettings.selectedZoneIdProperty().set((ZoneId) nv);
            }
        });
        return labeledRow(TIMEZONE, combo);
    }

    private HBox labeledRow(String textProperty, Node control) {
        Label label = new Label(translator.localize(textProperty));
        label.getStyleClass().add("text-label");
        label.setMinWidth(LABEL_WIDTH);
        // The fixed label minimum width keeps the controls in both rows starting at the same x
        // position.
        HBox row = new HBox(12.0, label, control);
        row.setAlignment(Pos.CENTER_LEFT);
        // Growth priority plus an unbounded max width let the control fill the rest of the row.
        // The following cast needs the control to be a Region, or it throws ClassCastException.
        HBox.setHgrow(control, Priority.ALWAYS);
        ((Region) control).setMaxWidth(Double.MAX_VALUE);
        return row;
    }
}

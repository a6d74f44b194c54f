/*
 * Builds a settings page of five rows, one per unit family, each pairing a translated label with a
 * combo that lists every constant of that family's enum. Every row builder follows the same steps:
 * converterFor maps each constant to a translation key and translates it for display,
 * bindSelection preselects the current UnitsPreferences value and then writes later user choices
 * into that property, and labeledRow puts a fixed-width label beside the combo. The link is
 * one-way after construction, so a preference changed elsewhere does not move an open combo.
 */
package com.dradara.desktop.settings3;

import com.dradara.units.distance.AltitudeSystem;
import com.dradara.units.distance.DistanceSystem;
import com.dradara.units.duration.TimeSystem;
import com.dradara.units.speed.SpeedSystem;
import com.dradara.units.temperature.TemperatureSystem;

import java.util.function.Function;

import com.dradara.desktop.i18n.Translator;
import com.dradara.desktop.settings.UnitsPreferences;

import javafx.beans.property.ObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Units settings page — five combo-boxes for Distance, Speed, Altitude,
 * Time, and Temperature.
 *
 * <p>Each combo-box exposes the relevant enum, preselects the current value
 * of the corresponding {@link UnitsPreferences} property and writes new
 * selections back to it.  Enum labels are resolved via
 * {@link Translator#translate(String)}.
 */
public final class UnitsSettingsPane extends VBox {

    // ── Translation keys ─────────────────────────────────────────────────────

    /** Root namespace for Units settings keys. */
    private static final String UNITS_ROOT_KEY = "Settings.Units";

    /**
     * Row label keys; each per-constant key below nests under its row key, for example
     * DISTANCE_KEY is Settings.Units.distance and the metric entry is
     * Settings.Units.distance.metric.
     */
    public static final String DISTANCE_KEY = UNITS_ROOT_KEY + ".distance";
    public static final String SPEED_KEY = UNITS_ROOT_KEY + ".speed";
    public static final String ALTITUDE_KEY = UNITS_ROOT_KEY + ".altitude";
    public static final String TIME_KEY = UNITS_ROOT_KEY + ".time";
    public static final String TEMPERATURE_KEY = UNITS_ROOT_KEY + ".temperature";

    // ── Distance labels ──────────────────────────────────────────────────────
    public static final String DISTANCE_METRIC_KEY = UNITS_ROOT_KEY + ".distance.metric";
    public static final String DISTANCE_IMPERIAL_KEY = UNITS_ROOT_KEY + ".distance.imperial";
    public static final String DISTANCE_NAUTICAL_KEY = UNITS_ROOT_KEY + ".distance.nautical";

    // ── Speed labels ─────────────────────────────────────────────────────────
    public static final String SPEED_KMH_KEY = UNITS_ROOT_KEY + ".speed.kmh";
    public static final String SPEED_MPH_KEY = UNITS_ROOT_KEY + ".speed.mph";
    public static final String SPEED_KNOTS_KEY = UNITS_ROOT_KEY + ".speed.knots";
    public static final String SPEED_MPS_KEY = UNITS_ROOT_KEY + ".speed.mps";

    // ── Altitude labels ──────────────────────────────────────────────────────
    public static final String ALTITUDE_METERS_KEY = UNITS_ROOT_KEY + ".altitude.meters";
    public static final String ALTITUDE_FEET_KEY = UNITS_ROOT_KEY + ".altitude.feet";

    // ── Time labels ──────────────────────────────────────────────────────────
    public static final String TIME_H24_KEY = UNITS_ROOT_KEY + ".time.h24";
    public static final String TIME_H12_KEY = UNITS_ROOT_KEY + ".time.h12";

    // ── Temperature labels ───────────────────────────────────────────────────
    public static final String TEMPERATURE_CELSIUS_KEY = UNITS_ROOT_KEY + ".temperature.celsius";
    public static final String TEMPERATURE_FAHRENHEIT_KEY = UNITS_ROOT_KEY + ".temperature.fahrenheit";
    public static final String TEMPERATURE_KELVIN_KEY = UNITS_ROOT_KEY + ".temperature.kelvin";

    // ── Layout ─────────────────────────────────────────────────────────────────

    /** Label column width (aligned for visual consistency). */
    private static final double LABEL_WIDTH = 220;

    // ── State ──────────────────────────────────────────────────────────────────

    final Translator messages = new Translator();

    public UnitsSettingsPane() {
        super(16);
        setPadding(new Insets(24));
        setFillWidth(true);

        // Rows appear top to bottom in this order, and each builder reads its preference once, so
        // the page shows the values current when it was built.
        getChildren().addAll(
                distanceRow(),
                speedRow(),
                altitudeRow(),
                timeRow(),
                temperatureRow());
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Row builders
    // ═══════════════════════════════════════════════════════════════════════

    private HBox distanceRow() {
        ComboBox<DistanceSystem> combo = new ComboBox<>();
        // values() yields constants in declaration order, which becomes the order of the dropdown
        // entries.
        combo.getItems().addAll(DistanceSystem.values());
        // The switch expression has no default, so a new DistanceSystem constant will not compile
        // until it is given a key here, instead of showing up untranslated.
        combo.setConverter(converterFor(d -> switch (d) {
            case METRIC    -> DISTANCE_METRIC_KEY;
            case IMPERIAL  -> DISTANCE_IMPERIAL_KEY;
            case NAUTICAL  -> DISTANCE_NAUTICAL_KEY;
        }));
        // From here the combo drives UnitsPreferences.distanceProperty(); choosing IMPERIAL, for
        // instance, sets that property to IMPERIAL at once.
        bindSelection(combo, UnitsPreferences.distanceProperty());
        return labeledRow(DISTANCE_KEY, combo);
    }

    private HBox speedRow() {
        ComboBox<SpeedSystem> combo = new ComboBox<>();
        combo.getItems().addAll(SpeedSystem.values());
        combo.setConverter(converterFor(s -> switch (s) {
            case KMH  -> SPEED_KMH_KEY;
            case MPH  -> SPEED_MPH_KEY;
            case KNOTS -> SPEED_KNOTS_KEY;
            case MPS   -> SPEED_MPS_KEY;
        }));
        bindSelection(combo, UnitsPreferences.speedProperty());
        return labeledRow(SPEED_KEY, combo);
    }

    private HBox altitudeRow() {
        ComboBox<AltitudeSystem> combo = new ComboBox<>();
        combo.getItems().addAll(AltitudeSystem.values());
        // A ternary rather than a switch: METERS gets the meters label and any other
        // AltitudeSystem constant, including one added later, is shown with the feet label.
        combo.setConverter(converterFor(a -> a == AltitudeSystem.METERS
                ? ALTITUDE_METERS_KEY : ALTITUDE_FEET_KEY));
        bindSelection(combo, UnitsPreferences.altitudeProperty());
        return labeledRow(ALTITUDE_KEY, combo);
    }

    private HBox timeRow() {
        ComboBox<TimeSystem> combo = new ComboBox<>();
        combo.getItems().addAll(TimeSystem.values());
        // Only H24 gets the 24-hour label; any other TimeSystem constant is shown with the 12-hour
        // label.
        combo.setConverter(converterFor(tm -> tm == TimeSystem.H24
                ? TIME_H24_KEY : TIME_H12_KEY));
        bindSelection(combo, UnitsPreferences.timeProperty());
        return labeledRow(TIME_KEY, combo);
    }

    private HBox temperatureRow() {
        ComboBox<TemperatureSystem> combo = new ComboBox<>();
        combo.getItems().addAll(TemperatureSystem.values());
        // Exhaustive like the distance and speed switches, so each TemperatureSystem constant
        // needs its own key here.
        combo.setConverter(converterFor(t -> switch (t) {
            case CELSIUS    -> TEMPERATURE_CELSIUS_KEY;
            case FAHRENHEIT -> TEMPERATURE_FAHRENHEIT_KEY;
            case KELVIN     -> TEMPERATURE_KELVIN_KEY;
        }));
        bindSelection(combo, UnitsPreferences.temperatureProperty());
        return labeledRow(TEMPERATURE_KEY, combo);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // StringConverter helper
    // ═══════════════════════════════════════════════════════════════════════

    private <E extends Enum<E>> StringConverter<E> converterFor(Function<E, String> nameKeyFn) {
        // Display-only converter: the translation is looked up each time the combo asks for text
        // rather than cached, and a null value becomes an empty string so no null key reaches the
        // translator.
        return new StringConverter<>() {
            @Override
            public String toString(E value) {
                if (value == null) return "";
                return messages.translate(nameKeyFn.apply(value));
            }

            @Override
            public E fromString(String string) {
                // None of these combos is made editable, so typed text is never parsed back into
                // an enum value.
                return null; // read-only ComboBox
            }
        };
    }

    /**
     * Order matters: the stored value is selected before the listener is attached, so preselecting
     * it does not write it back to the property.
     */
    private static <T> void bindSelection(ComboBox<T> combo, ObjectProperty<T> prop) {
        combo.getSelectionModel().select(prop.get());
        combo.getSelectionModel().selectedItemProperty()
                .addListener((obs, old, neu) -> {
                    // A cleared selection reports null and is ignored, so this pane never stores
                    // null in a preference.
                    if (neu != null) {
                        prop.set(neu);
                    }
                });
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Layout helper
    // ═══════════════════════════════════════════════════════════════════════

    private HBox labeledRow(String labelKey, Node content) {
        Label label = new Label(messages.translate(labelKey));
        label.getStyleClass().add("text-label");
        // Using LABEL_WIDTH as the minimum width lines up all five combos at the same horizontal
        // offset, as long as no translated label needs more than 220 pixels.
        label.setMinWidth(LABEL_WIDTH);

        // 12 pixels separate label and combo; centre-left alignment keeps the label text
        // vertically centred on the taller combo.
        HBox row = new HBox(12, label, content);
        row.setAlignment(Pos.CENTER_LEFT);
        // Together with the unlimited maximum width set next, this lets the combo stretch to fill
        // the row; that step casts content to Region, which every ComboBox passed in here is.
        HBox.setHgrow(content, Priority.ALWAYS);
        ((Region) content).setMaxWidth(Double.MAX_VALUE);
        return row;
    }

}

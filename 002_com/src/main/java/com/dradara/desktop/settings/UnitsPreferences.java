/*
 * Exposes five unit-system choices as static properties from AppSettings, each with a key and a
 * default, and implements UnitsSettings by reading their current values. Each instance listens to
 * those five properties and to the selected locale. Any change is forwarded to that instance's own
 * list of runnables, so callers can re-render when units or language change.
 */
package com.dradara.desktop.settings;

import com.dradara.desktop.settings4.AppSettings;
import com.dradara.desktop.i18n.LocalizationManager;
import com.dradara.units.UnitsSettings;
import com.dradara.units.distance.AltitudeSystem;
import com.dradara.units.distance.DistanceSystem;
import com.dradara.units.duration.TimeSystem;
import com.dradara.units.speed.SpeedSystem;
import com.dradara.units.temperature.TemperatureSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.beans.property.ObjectProperty;

public final class UnitsPreferences implements UnitsSettings {
    /**
     * The properties are static and shared by every instance; the defaults are metric distance,
     * km/h, 24-hour time, meters and Celsius.
     */
    private static final ObjectProperty<DistanceSystem> distanceSetting = AppSettings.objectProperty("units.distance", DistanceSystem.METRIC, DistanceSystem.class);
    private static final ObjectProperty<SpeedSystem> speedSetting = AppSettings.objectProperty("units.speed", SpeedSystem.KMH, SpeedSystem.class);
    private static final ObjectProperty<TimeSystem> timeSetting = AppSettings.objectProperty("units.time", TimeSystem.H24, TimeSystem.class);
    private static final ObjectProperty<AltitudeSystem> altitudeSetting = AppSettings.objectProperty("units.altitude", AltitudeSystem.METERS, AltitudeSystem.class);
    private static final ObjectProperty<TemperatureSystem> temperatureSetting = AppSettings.objectProperty("units.temperature", TemperatureSystem.CELSIUS, TemperatureSystem.class);

    /**
     * Per-instance and unsynchronized; runnables run in the order they were added.
     */
    private final List<Runnable> changeListeners = new ArrayList<>();

    /**
     * The live shared property is returned, so setting it from anywhere triggers every instance's
     * runnables.
     */
    public static ObjectProperty<DistanceSystem> distanceProperty() {
        return distanceSetting;
    }

    public static ObjectProperty<SpeedSystem> speedProperty() {
        return speedSetting;
    }

    public static ObjectProperty<TimeSystem> timeProperty() {
        return timeSetting;
    }

    public static ObjectProperty<AltitudeSystem> altitudeProperty() {
        return altitudeSetting;
    }

    public static ObjectProperty<TemperatureSystem> temperatureProperty() {
        return temperatureSetting;
    }

    public UnitsPreferences() {
        distanceSetting.addListener((obs, oldVal, newVal) -> notifyListeners());
        speedSetting.addListener((obs, oldVal, newVal) -> notifyListeners());
        timeSetting.addListener((obs, oldVal, newVal) -> notifyListeners());
        altitudeSetting.addListener((obs, oldVal, newVal) -> notifyListeners());
        temperatureSetting.addListener((obs, oldVal, newVal) -> notifyListeners());
        // A locale change is forwarded the same way as a unit change, so a single runnable can
        // handle both.
        LocalizationManager.selectedLocaleProperty().addListener((obs, oldVal, newVal) -> notifyListeners());
    }

    private void notifyListeners() {
        // A copy is iterated so a runnable can add or remove listeners mid-notification.
        // Exceptions are swallowed per runnable: with A, B, C where B throws, A and C still run.
        for (var l : new ArrayList<>(changeListeners)) {
            try {
                l.run();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public final DistanceSystem getDistanceSystem() {
        return distanceSetting.get();
    }

    @Override
    public final SpeedSystem getSpeedSystem() {
        return speedSetting.get();
    }

    public final TimeSystem getTimeSystem() {
        return timeSetting.get();
    }

    @Override
    public final AltitudeSystem getAltitudeSystem() {
        return altitudeSetting.get();
    }

    @Override
    public final TemperatureSystem getTemperatureSystem() {
        return temperatureSetting.get();
    }

    public final Locale getLocale() {
        // Reads the selected localization entry and unwraps its Locale.
        return LocalizationManager.selectedLocaleProperty().get().getLocale();
    }

    /**
     * A null argument is ignored. A duplicate registration runs once for each time it was added.
     */
    public final void addChangeListener(Runnable r) {
        if (r != null) {
            changeListeners.add(r);
        }
    }

    public final void removeChangeListener(Runnable r) {
        // List.remove drops only the first matching occurrence; an unknown runnable leaves the
        // list unchanged.
        changeListeners.remove(r);
    }
}

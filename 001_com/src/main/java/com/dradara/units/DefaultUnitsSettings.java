/*
 * Fixed unit preferences: metric distance, km/h speed, 24-hour time, meters for altitude and
 * Celsius, with the JVM default locale. Because the unit choices never change, listener
 * registration is ignored and no listener is ever called.
 */
package com.dradara.units;

import com.dradara.units.distance.AltitudeSystem;
import com.dradara.units.distance.DistanceSystem;
import com.dradara.units.duration.TimeSystem;
import com.dradara.units.speed.SpeedSystem;
import com.dradara.units.temperature.TemperatureSystem;

import java.util.Locale;

public class DefaultUnitsSettings implements UnitsSettings {

    @Override
    public DistanceSystem getDistanceSystem() {
        return DistanceSystem.METRIC;
    }

    @Override
    public SpeedSystem getSpeedSystem() {
        return SpeedSystem.KMH;
    }

    @Override
    public TimeSystem getTimeSystem() {
        return TimeSystem.H24;
    }

    @Override
    public AltitudeSystem getAltitudeSystem() {
        return AltitudeSystem.METERS;
    }

    @Override
    public TemperatureSystem getTemperatureSystem() {
        return TemperatureSystem.CELSIUS;
    }

    @Override
    public Locale getLocale() {
        // Read on each call, so a later Locale.setDefault shows up here even though the unit
        // choices stay fixed.
        return Locale.getDefault();
    }

    /**
     * Listeners are not stored, so removeChangeListener has nothing to undo.
     */
    @Override
    public void addChangeListener(Runnable listener) {
        // Default settings don't change
    }

    @Override
    public void removeChangeListener(Runnable listener) {
        // Default settings don't change
    }

}

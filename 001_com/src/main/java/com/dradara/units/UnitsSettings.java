/*
 * Supplies the current unit system for each quantity plus the locale. Callers read the getters and
 * can register a Runnable to learn when values change, then unregister it with
 * removeChangeListener.
 */
package com.dradara.units;

import com.dradara.units.distance.AltitudeSystem;
import com.dradara.units.distance.DistanceSystem;
import com.dradara.units.duration.TimeSystem;
import com.dradara.units.speed.SpeedSystem;
import com.dradara.units.temperature.TemperatureSystem;

import java.util.Locale;

/** Measurement-system preferences + locale, with change notification hooks. */
public interface UnitsSettings {
    DistanceSystem getDistanceSystem();

    SpeedSystem getSpeedSystem();

    TimeSystem getTimeSystem();

    AltitudeSystem getAltitudeSystem();

    TemperatureSystem getTemperatureSystem();

    Locale getLocale();

    /**
     * Subscribe to unit-preference changes.
     */
    void addChangeListener(Runnable listener);

    /**
     * Counterpart of addChangeListener; DefaultUnitsSettings ignores both because its values are
     * fixed.
     */
    void removeChangeListener(Runnable listener);

}

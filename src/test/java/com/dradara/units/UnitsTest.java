/*
 * Checks that distances, speeds, durations and temperatures convert and format with labels from
 * the manager set on UnitsLocalization, first in English and then in Russian.
 */
package com.dradara.units;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dradara.units.distance.Distance;
import com.dradara.units.distance.DistanceUnit;
import com.dradara.units.duration.Duration;
import com.dradara.units.format.UnitFormat;
import com.dradara.units.speed.Speed;
import com.dradara.units.temperature.Temperature;
import com.dradara.units.temperature.TemperatureSystem;

import java.util.Locale;

import org.cydebex.core.localization.LocalizedManager;
import org.junit.jupiter.api.Test;

class UnitsTest {

    @Test
    void convertsAndFormatsWithLocalizedLabels() {
        // The default locale is pinned to US so number output does not depend on the machine
        // running the test.
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            UnitsLocalization.setManager(new LocalizedManager("localization.strings", Locale.ENGLISH));
            // Inputs here read as millimetres: 12,500,000 gives 12.5 km and 850,000 below gives
            // 850 m. The duration 9,000,000 reads as milliseconds: 9,000 s is 2.5 h.
            assertEquals("12.5 km", Distance.pretty(12_500_000));
            assertEquals("1.00 miles", Distance.prettyAs(Distance.fromMiles(1), DistanceUnit.MI, UnitFormat.FULL));
            assertEquals("36.0 km/h", Speed.pretty(Speed.fromMetersPerSecond(10)));
            assertEquals("2.50 h", Duration.pretty(9_000_000));
            assertEquals("212 °F", Temperature.prettyAs(100, TemperatureSystem.FAHRENHEIT));

            UnitsLocalization.setManager(new LocalizedManager("localization.strings", new Locale("ru", "RU")));
            assertEquals("850 м", Distance.pretty(850_000));
            // Pace inverts speed: 12 km/h is 60 / 12 = 5 minutes per km, shown as 5:00.
            assertEquals("5:00 /км", Speed.prettyPace(Speed.fromKilometersPerHour(12)));
        } finally {
            // Runs even when an assertion fails, so later tests see neither the Russian manager
            // nor the US locale.
            UnitsLocalization.setManager(null);
            Locale.setDefault(saved);
        }
    }
}

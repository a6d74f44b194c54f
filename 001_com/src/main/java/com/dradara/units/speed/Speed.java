/*
 * Converts speeds stored as integer millimetres per hour to and from display units, using each
 * SpeedUnit's millimetres-per-hour factor. Formatting picks a unit from the user's speed system
 * setting or takes one explicitly, chooses the decimal places from the converted value, and
 * appends a label from UnitDictionary. Running pace is derived from the same base value, in
 * minutes per kilometre or per mile depending on the distance system setting.
 */
package com.dradara.units.speed;

import com.dradara.units.UnitDictionary;
import com.dradara.units.Units;
import com.dradara.units.distance.Distance;
import com.dradara.units.distance.DistanceSystem;
import com.dradara.units.format.UnitFormat;

/**
 * Скорость.
 *
 * Базовая единица внутри модуля: мм/ч (mm/h).
 */
public final class Speed {

    private Speed() {}

    // ---------------- Конверсии: value(mm/h) -> unit ----------------

    public static double toKilometersPerHour(int valueMmPerHour) {
        // The int is divided by a double factor, so the result keeps fractions: 2,500,000 mm/h
        // gives 2.5 km/h.
        return valueMmPerHour / SpeedUnit.KMH.getInMillimetersPerHour();
    }

    public static double toMetersPerSecond(int valueMmPerHour) {
        return valueMmPerHour / SpeedUnit.MPS.getInMillimetersPerHour();
    }

    public static double toMilesPerHour(int valueMmPerHour) {
        return valueMmPerHour / SpeedUnit.MPH.getInMillimetersPerHour();
    }

    public static double toKnots(int valueMmPerHour) {
        return valueMmPerHour / SpeedUnit.KNOTS.getInMillimetersPerHour();
    }

    public static double toFeetPerSecond(int valueMmPerHour) {
        return valueMmPerHour / SpeedUnit.FPS.getInMillimetersPerHour();
    }

    /**
     * value(mm/h) -> unit
     */
    public static double toUnit(int valueMmPerHour, SpeedUnit unit) {
        // Generic form of the fixed conversions above; FPS is reachable only through this method
        // or prettyAs.
        return valueMmPerHour / unit.getInMillimetersPerHour();
    }

    // ---------------- Конверсии: unit -> mm/h ----------------

    /**
     * km/h -> mm/h
     */
    public static int fromKilometersPerHour(double kmh) {
        // Rounds to the nearest whole mm/h; an int holds at most 2,147,483,647 mm/h, about 2147
        // km/h.
        return (int) Math.round(kmh * SpeedUnit.KMH.getInMillimetersPerHour());
    }

    /**
     * m/s -> mm/h
     */
    public static int fromMetersPerSecond(double mps) {
        return (int) Math.round(mps * SpeedUnit.MPS.getInMillimetersPerHour());
    }

    public static int fromMilesPerHour(double mph) {
        return (int) Math.round(mph * SpeedUnit.MPH.getInMillimetersPerHour());
    }

    public static int fromKnots(double knots) {
        return (int) Math.round(knots * SpeedUnit.KNOTS.getInMillimetersPerHour());
    }

    /**
     * Единица отображения для системы скорости из настроек пользователя.
     */
    private static SpeedUnit unitForSystem(SpeedSystem system) {
        // Maps every SpeedSystem constant to its unit; FPS has no SpeedSystem, so the
        // settings-driven pretty never shows feet per second.
        return switch (system) {
            case KMH -> SpeedUnit.KMH;
            case MPH -> SpeedUnit.MPH;
            case KNOTS -> SpeedUnit.KNOTS;
            case MPS -> SpeedUnit.MPS;
        };
    }

    public static String pretty(int valueMmPerHour) {
        return pretty(valueMmPerHour, UnitFormat.NORMAL);
    }

    /**
     * Вывод в единице, выбранной в настройках пользователя.
     */
    public static String pretty(int valueMmPerHour, UnitFormat fmt) {
        // Reads the setting on every call, so a changed preference applies to the next formatted
        // value.
        SpeedUnit unit = unitForSystem(Units.settings().getSpeedSystem());
        return prettyAs(valueMmPerHour, unit, fmt);
    }

    /**
     * Вывод через явно выбранную единицу, формат "нормальный".
     */
    public static String prettyAs(int valueMmPerHour, SpeedUnit unit) {
        return prettyAs(valueMmPerHour, unit, UnitFormat.NORMAL);
    }

    /**
     * Вывод через явно выбранную единицу.
     */
    public static String prettyAs(int valueMmPerHour, SpeedUnit unit, UnitFormat fmt) {
        // Digits are chosen from the converted number, not the raw mm/h value, so the same speed
        // may get different precision in different units.
        int digits = Units.autoFractionDigits(toUnit(valueMmPerHour, unit));
        return prettyAs(valueMmPerHour, unit, fmt, digits);
    }

    /**
     * Вывод через явно выбранную единицу и с ЯВНЫМ числом знаков после запятой.
     */
    public static String prettyAs(int valueMmPerHour, SpeedUnit unit, UnitFormat fmt, int fractionDigits) {
        double v = toUnit(valueMmPerHour, unit);

        var nf = com.dradara.units.Units.formatter(fractionDigits);
        String number = nf.format(v);

        String unitName = UnitDictionary.speed(fmt, unit);
        return number + " " + unitName;
    }


    // ================= RUNNING PACE =================

    /** Pace in minutes per kilometre from speed in mm/h. */
    public static double toPaceMinPerKm(int speedMmPerHour) {
        // Non-positive speed has no finite pace. Example: 10 km/h is 10,000,000 mm/h, and
        // 60,000,000 / 10,000,000 gives 6 min/km.
        if (speedMmPerHour <= 0) return Double.POSITIVE_INFINITY;
        // 60 min / (speedMmPerHour / 1e6 km/h)
        return 6E07 / speedMmPerHour;
    }

    /** Pace in minutes per mile from speed in mm/h. */
    public static double toPaceMinPerMile(int speedMmPerHour) {
        // 96,560,640 is 60 times the 1,609,344 mm/h in one mph.
        if (speedMmPerHour <= 0) return Double.POSITIVE_INFINITY;
        // 60 min / (speedMmPerHour / 1_609_344 mi/h)
        return 9.656064E07 / speedMmPerHour;
    }

    public static String prettyPace(int speedMmPerHour) {
        // A dash replaces an infinite pace, so formatPace only ever sees finite positive values.
        if (speedMmPerHour <= 0) return "—";

        // Any distance system other than METRIC uses miles.
        boolean metric = com.dradara.units.Units.settings().getDistanceSystem() == DistanceSystem.METRIC;
        double minPer = metric ? toPaceMinPerKm(speedMmPerHour) : toPaceMinPerMile(speedMmPerHour);
        String unitShort = metric ? Distance.unit().n_km() : Distance.unit().n_mi();
        return formatPace(minPer) + " /" + unitShort;
    }

    private static String formatPace(double minPerUnit) {
        // Rounding to whole seconds before splitting keeps the seconds below 60: 5.999 min becomes
        // 360 s and prints "6:00", and 5.5 min prints "5:30".
        int totalSec = (int) Math.round(minPerUnit * 60.0);
        int m = totalSec / 60;
        int s = totalSec % 60;
        return String.format("%d:%02d", m, s);
    }

    /**
     * Shared stateless accessor that looks up normal and full labels for the four units reachable
     * through SpeedSystem.
     */
    public static final class SpeedUnitLabels {
        public static final SpeedUnitLabels INSTANCE = new SpeedUnitLabels();

        private SpeedUnitLabels() {}

        public String n_kmh() { return UnitDictionary.speed(UnitFormat.NORMAL, SpeedUnit.KMH); }
        public String f_kmh() { return UnitDictionary.speed(UnitFormat.FULL, SpeedUnit.KMH); }

        public String n_mph() { return UnitDictionary.speed(UnitFormat.NORMAL, SpeedUnit.MPH); }
        public String f_mph() { return UnitDictionary.speed(UnitFormat.FULL, SpeedUnit.MPH); }

        public String n_knots() { return UnitDictionary.speed(UnitFormat.NORMAL, SpeedUnit.KNOTS); }
        public String f_knots() { return UnitDictionary.speed(UnitFormat.FULL, SpeedUnit.KNOTS); }

        public String n_mps() { return UnitDictionary.speed(UnitFormat.NORMAL, SpeedUnit.MPS); }
        public String f_mps() { return UnitDictionary.speed(UnitFormat.FULL, SpeedUnit.MPS); }
    }

    public static SpeedUnitLabels unit() {
        return SpeedUnitLabels.INSTANCE;
    }

}

package com.dradara.units.distance;

import com.dradara.units.UnitDictionary;
import com.dradara.units.Units;
import com.dradara.units.format.UnitFormat;

/**
 * Distance conversions and presentation.
 *
 * <p>Canonical storage unit is <b>millimetres ({@code long})</b>.</p>
 *
 * <ul>
 *   <li><b>Pure conversions</b> — {@link #toMeters}, {@link #toKilometers}, {@link #toFeet},
 *       {@link #fromMeters}, … fixed-unit, no preference; {@code from*} rounds to whole
 *       millimetres.</li>
 *   <li><b>Pretty display</b> — {@link #pretty}/{@link #pretty(long, UnitFormat)} auto-scale the
 *       unit to the magnitude AND the system to the user's measurement-system setting.</li>
 *   <li><b>Forced unit</b> — {@link #prettyAs(long, DistanceUnit)} renders in a fixed unit,
 *       overriding the preference.</li>
 * </ul>
 */
public final class Distance {

    private Distance() {}

    // ═══ PURE CONVERSIONS (millimetres <-> unit) ═══════════════════════════════════════════

    public static double toMillimeters(long distanceMm) { return distanceMm; }

    /**
     * These divide a long by a double, so the result keeps its fraction: 1500 mm gives 1.5 m.
     */
    public static double toCentimeters(long distanceMm) { return distanceMm / DistanceUnit.CM.getInMillimeters(); }

    public static double toMeters(long distanceMm) { return distanceMm / DistanceUnit.M.getInMillimeters(); }

    public static double toKilometers(long distanceMm) { return distanceMm / DistanceUnit.KM.getInMillimeters(); }

    public static double toInches(long distanceMm) { return distanceMm / DistanceUnit.IN.getInMillimeters(); }

    public static double toFeet(long distanceMm) { return distanceMm / DistanceUnit.FT.getInMillimeters(); }

    public static double toYards(long distanceMm) { return distanceMm / DistanceUnit.YD.getInMillimeters(); }

    public static double toMiles(long distanceMm) { return distanceMm / DistanceUnit.MI.getInMillimeters(); }

    public static double toNauticalMiles(long distanceMm) { return distanceMm / DistanceUnit.NM.getInMillimeters(); }

    /** Millimetres → value in the given unit (pure, no rounding). */
    public static double toUnit(long distanceMm, DistanceUnit unit) {
        return distanceMm / unit.getInMillimeters();
    }

    /** Millimetres, rounded to a whole number. */
    public static long fromMillimeters(double mm) { return Math.round(mm); }

    /**
     * Rounds half up to the nearest millimetre, so 0.25 cm becomes 3 mm. Values beyond the long
     * range saturate at Long.MAX_VALUE or Long.MIN_VALUE.
     */
    public static long fromCentimeters(double cm) { return Math.round(cm * DistanceUnit.CM.getInMillimeters()); }

    public static long fromMeters(double meters) { return Math.round(meters * DistanceUnit.M.getInMillimeters()); }

    public static long fromKilometers(double km) { return Math.round(km * DistanceUnit.KM.getInMillimeters()); }

    public static long fromInches(double inches) { return Math.round(inches * DistanceUnit.IN.getInMillimeters()); }

    public static long fromFeet(double feet) { return Math.round(feet * DistanceUnit.FT.getInMillimeters()); }

    public static long fromYards(double yards) { return Math.round(yards * DistanceUnit.YD.getInMillimeters()); }

    public static long fromMiles(double miles) { return Math.round(miles * DistanceUnit.MI.getInMillimeters()); }

    public static long fromNauticalMiles(double nm) { return Math.round(nm * DistanceUnit.NM.getInMillimeters()); }

    /** A value in the given unit → millimetres. */
    public static long fromUnit(double value, DistanceUnit unit) {
        // Same rounding as the fixed-unit from* methods, so fromUnit(x, M) always equals
        // fromMeters(x).
        return Math.round(value * unit.getInMillimeters());
    }

    // ═══ DISPLAY PICKING (unit chosen from the measurement-system preference) ═══════════════

    private static final DistanceUnit[] METRIC_UNITS =
            { DistanceUnit.KM, DistanceUnit.M, DistanceUnit.CM, DistanceUnit.MM };

    /**
     * Units are ordered coarsest first. pickUnit depends on this order to stop at the first unit
     * reaching magnitude 1.
     */
    private static final DistanceUnit[] IMPERIAL_UNITS =
            { DistanceUnit.MI, DistanceUnit.YD, DistanceUnit.FT, DistanceUnit.IN };

    /**
     * The nautical list has no inches, so tiny values fall back to feet and show as fractions of a
     * foot.
     */
    private static final DistanceUnit[] NAUTICAL_UNITS =
            { DistanceUnit.NM, DistanceUnit.YD, DistanceUnit.FT };

    private static DistanceUnit[] unitsFor(DistanceSystem system) {
        // An exhaustive switch over the enum, so adding a DistanceSystem constant fails to compile
        // until a unit list is added here.
        return switch (system) {
            case METRIC -> METRIC_UNITS;
            case IMPERIAL -> IMPERIAL_UNITS;
            case NAUTICAL -> NAUTICAL_UNITS;
        };
    }

    /** Coarsest unit of the given system (e.g. km / mi). */
    private static DistanceUnit defaultUnit(DistanceSystem system) {
        // Relies on each unit array being ordered coarsest first.
        return unitsFor(system)[0];
    }

    /** Coarsest unit whose magnitude reaches 1 (e.g. 1250 m → km); else the finest one. */
    private static DistanceUnit pickUnit(long valueMm, DistanceUnit[] units) {
        for (DistanceUnit u : units) {
            // The absolute value lets negative distances pick the same unit as positive ones, so
            // -1250 m still shows in km.
            if (Math.abs(toUnit(valueMm, u)) >= 1.0) return u;
        }
        // Reached for values smaller than one of the finest unit, including 0. A 0 mm distance
        // shows as 0 mm, or 0 in in the imperial system.
        return units[units.length - 1];
    }

    /** Coarsest unit of the active preferred {@link DistanceSystem} whose magnitude reaches 1. */
    public static DistanceUnit pickAuto(long valueMm) {
        // Reads the preference on every call, so a settings change applies to the next call.
        return pickUnit(valueMm, unitsFor(Units.settings().getDistanceSystem()));
    }

    /** {@code "12.5 km"} — auto unit + system, {@link UnitFormat#NORMAL}. */
    public static String pretty(long valueMm) {
        return pretty(valueMm, UnitFormat.NORMAL);
    }

    /** Pretty distance in an explicit {@link UnitFormat}; unit auto-picked, digits auto-scaled. */
    public static String pretty(long valueMm, UnitFormat format) {
        // The unit is picked from the magnitude here, and the fraction digits are scaled
        // afterwards from the value shown in that unit.
        return prettyAs(valueMm, pickUnit(valueMm, unitsFor(Units.settings().getDistanceSystem())), format);
    }

    /** FORCED unit, {@link UnitFormat#NORMAL}, fraction digits auto-scaled. */
    public static String prettyAs(long valueMm, DistanceUnit unit) {
        return prettyAs(valueMm, unit, UnitFormat.NORMAL);
    }

    /** Forced unit in an explicit {@link UnitFormat}, display fraction digits auto-scaled. */
    public static String prettyAs(long valueMm, DistanceUnit unit, UnitFormat format) {
        double displayed = toUnit(valueMm, unit);
        // Digits are chosen from the converted value, not from the millimetre input. 1250 m is
        // scaled as 1.25 km.
        return prettyAs(valueMm, unit, format, Units.autoFractionDigits(displayed));
    }

    /** Forced unit ("m", "in", "mi", "nm"…) with explicit format and fraction digits. */
    public static String prettyAs(long valueMm, DistanceUnit unit, UnitFormat format, int fractionDigits) {
        double displayed = toUnit(valueMm, unit);
        String num = Units.formatter(fractionDigits).format(displayed);
        // Labels come from the dictionary by format and unit. The number and label are joined by a
        // single space.
        return num + " " + UnitDictionary.distance(format, unit);
    }

    /** Pretty distance in the coarsest unit of the active system, normal format. */
    public static String prettyFixed(long valueMm) {
        return prettyFixed(valueMm, UnitFormat.NORMAL);
    }

    /** Pretty distance in the coarsest unit of the active system, with format. */
    public static String prettyFixed(long valueMm, UnitFormat format) {
        // There is no magnitude check, so short distances show as small fractions of a km or mile.
        return prettyAs(valueMm, defaultUnit(Units.settings().getDistanceSystem()), format);
    }

    // ═══ LOCALIZED LABELS (UnitDictionary-backed) ═══════════════════════════════════════════

    /** Builder-style label access. @see DistanceUnitLabels */
    public static DistanceUnitLabels unit() {
        return DistanceUnitLabels.INSTANCE;
    }

    /**
     * Only holds label lookups: f_ is FULL, n_ is NORMAL and s_ is SHORT format.
     */
    public static final class DistanceUnitLabels {
        public static final DistanceUnitLabels INSTANCE = new DistanceUnitLabels();
        private DistanceUnitLabels() {}

        public String f_mm() { return UnitDictionary.distance(UnitFormat.FULL, DistanceUnit.MM); }
        public String n_mm() { return UnitDictionary.distance(UnitFormat.NORMAL, DistanceUnit.MM); }
        public String s_mm() { return UnitDictionary.distance(UnitFormat.SHORT, DistanceUnit.MM); }

        public String f_cm() { return UnitDictionary.distance(UnitFormat.FULL, DistanceUnit.CM); }
        public String n_cm() { return UnitDictionary.distance(UnitFormat.NORMAL, DistanceUnit.CM); }
        public String s_cm() { return UnitDictionary.distance(UnitFormat.SHORT, DistanceUnit.CM); }

        public String f_m() { return UnitDictionary.distance(UnitFormat.FULL, DistanceUnit.M); }
        public String n_m() { return UnitDictionary.distance(UnitFormat.NORMAL, DistanceUnit.M); }
        public String s_m() { return UnitDictionary.distance(UnitFormat.SHORT, DistanceUnit.M); }

        public String f_km() { return UnitDictionary.distance(UnitFormat.FULL, DistanceUnit.KM); }
        public String n_km() { return UnitDictionary.distance(UnitFormat.NORMAL, DistanceUnit.KM); }
        public String s_km() { return UnitDictionary.distance(UnitFormat.SHORT, DistanceUnit.KM); }

        public String f_in() { return UnitDictionary.distance(UnitFormat.FULL, DistanceUnit.IN); }
        public String n_in() { return UnitDictionary.distance(UnitFormat.NORMAL, DistanceUnit.IN); }
        public String s_in() { return UnitDictionary.distance(UnitFormat.SHORT, DistanceUnit.IN); }

        public String f_ft() { return UnitDictionary.distance(UnitFormat.FULL, DistanceUnit.FT); }
        public String n_ft() { return UnitDictionary.distance(UnitFormat.NORMAL, DistanceUnit.FT); }
        public String s_ft() { return UnitDictionary.distance(UnitFormat.SHORT, DistanceUnit.FT); }

        public String f_yd() { return UnitDictionary.distance(UnitFormat.FULL, DistanceUnit.YD); }
        public String n_yd() { return UnitDictionary.distance(UnitFormat.NORMAL, DistanceUnit.YD); }
        public String s_yd() { return UnitDictionary.distance(UnitFormat.SHORT, DistanceUnit.YD); }

        public String f_mi() { return UnitDictionary.distance(UnitFormat.FULL, DistanceUnit.MI); }
        public String n_mi() { return UnitDictionary.distance(UnitFormat.NORMAL, DistanceUnit.MI); }
        public String s_mi() { return UnitDictionary.distance(UnitFormat.SHORT, DistanceUnit.MI); }

        public String f_nm() { return UnitDictionary.distance(UnitFormat.FULL, DistanceUnit.NM); }
        public String n_nm() { return UnitDictionary.distance(UnitFormat.NORMAL, DistanceUnit.NM); }
        public String s_nm() { return UnitDictionary.distance(UnitFormat.SHORT, DistanceUnit.NM); }
    }
}

package com.dradara.units.distance;

/**
 * A registered distance unit. Canonical conversion is in <b>millimetres</b> (the toolkit's
 * storage unit). The class owns ONLY the conversion factor; localized labels live in
 * {@code UnitDictionary} keyed by {@link #getKeySuffix()}.
 */
public enum DistanceUnit {
    /**
     * The factors are exact by definition: 1 in is 25.4 mm, 1 mi is 1,609,344 mm and 1 nm is
     * 1,852,000 mm.
     */
    MM(1.0, "mm"),
    CM(10.0, "cm"),
    M(1_000.0, "m"),
    KM(1_000_000.0, "km"),
    IN(25.4, "in"),
    FT(304.8, "ft"),
    YD(914.4, "yd"),
    MI(1_609_344.0, "mi"),
    NM(1_852_000.0, "nm");

    /** Millimetres per 1 unit. */
    private final double inMillimeters;

    /** Key infix in {@code UnitDictionary}. */
    private final String keySuffix;

    /**
     * keySuffix also forms the dictionary key, so renaming it breaks label lookup.
     */
    DistanceUnit(double inMillimeters, String keySuffix) {
        this.inMillimeters = inMillimeters;
        this.keySuffix = keySuffix;
    }

    public double getInMillimeters() { return inMillimeters; }

    public String getKeySuffix() { return keySuffix; }
}

package com.dradara.units.duration;

/**
 * A registered duration unit. Canonical conversion is in <b>milliseconds</b> (the toolkit's
 * storage unit). The class owns ONLY the conversion factor; localized labels live in
 * {@code UnitDictionary} keyed by {@link #getKeySuffix()}.
 */
public enum DurationUnit {
    /**
     * Ordered finest to coarsest. The D factor assumes every day is exactly 24 hours.
     */
    MS(1.0, "ms"),
    S(1_000.0, "s"),
    MIN(60_000.0, "min"),
    H(3_600_000.0, "h"),
    D(86_400_000.0, "d");

    /** Milliseconds per 1 unit. */
    private final double inMilliseconds;

    /** Key infix in {@code UnitDictionary}. */
    private final String keySuffix;

    /**
     * keySuffix forms part of the UnitDictionary key, so it must match the stored labels.
     */
    DurationUnit(double inMilliseconds, String keySuffix) {
        this.inMilliseconds = inMilliseconds;
        this.keySuffix = keySuffix;
    }

    public double getInMilliseconds() { return inMilliseconds; }

    public String getKeySuffix() { return keySuffix; }
}

package com.dradara.units.angle;

/** Angle unit conversions. */
public final class Angle {

    private Angle() {}

    /** Radians to degrees. */
    public static double toDegrees(double radians) {
        return Math.toDegrees(radians);
    }
    /** Degrees to radians. */
    public static double toRadians(double degrees) {
        return Math.toRadians(degrees);
    }

    /**
     * Converts slope percent (scaled by 100) to a percent value.
     */
    public static double slopePercentToPercent(final int slopePercentX100) {
        // The input holds percent times 100: 1250 gives 12.5.
        return slopePercentX100 / 100d;
    }

    /**
     * Converts slope percent (scaled by 100) to degrees.
     */
    public static double slopePercentToDegrees(final int slopePercentX100) {
        // Dividing by 10000 turns the scaled value into rise over run: 1250 gives 0.125, atan of
        // which is about 7.13 degrees.
        return Math.toDegrees(Math.atan(slopePercentX100 / 10000.0d));
    }

    /** Wraps degrees into [0, 360). */
    public static double normalizeDeg(double deg) {
        // Java % keeps the sign of the dividend: -90 % 360 is -90, so negatives are shifted up by
        // 360 to give 270.
        double r = deg % 360.0d;
        return r < 0 ? r + 360.0d : r;
    }

    /**
     * Wraps degrees into (-180, 180]: 270&deg; returns -90&deg;.
     */
    public static double normalizeDegSigned(double deg) {
        double r = normalizeDeg(deg);
        // 180 itself is kept and never becomes -180, so the range is (-180, 180].
        return r > 180.0d ? r - 360.0d : r;
    }

}

package com.dradara.units.coordinates;

import java.util.Locale;

/**
 * Geographic coordinate formatting: decimal degrees, DMS, bearing.
 */
public final class Coordinates {

    private Coordinates() {}

    /** Decimal degrees with the given fraction digits (invariant locale). */
    public static String toDecimal(double degrees, int fractionDigits) {
        // A negative digit count is clamped to zero, so the value is rounded to a whole number
        // rather than producing an invalid format string.
        return String.format(Locale.ROOT, "%." + Math.max(0, fractionDigits) + "f", degrees);
    }

    /** Degrees / minutes / seconds: {@code 22°00'00.0" E}. */
    public static String toDMS(double degrees, boolean isLatitude) {
        // Zero counts as north or east, so 0.0 never gets an S or W suffix.
        char hemi = isLatitude
                ? (degrees >= 0 ? 'N' : 'S')
                : (degrees >= 0 ? 'E' : 'W');
        double abs = Math.abs(degrees);
        int d = (int) abs;
        double minutesFull = (abs - d) * 60.0;
        int m = (int) minutesFull;
        // Seconds are printed with one decimal, so a value like 59.96 is printed as 60.0 rather
        // than carried into the minutes.
        double s = (minutesFull - m) * 60.0;
        return String.format(Locale.ROOT, "%d°%02d'%04.1f\" %c", d, m, s, hemi);
    }

    /**
     * Bearing (degrees, 0–360) of the offset (lat, lng), with the longitude part scaled by the
     * cosine of the given reference latitude (in degrees).
     */
    public static double bearing(double lat, double lng, double northRadOrigin) {
        // A zero offset has no direction, so it returns 0 instead of whatever atan2 gives for (0,
        // 0).
        if (lat == 0 && lng == 0) return 0.0;
        // atan2 takes the east component first, so 0° points north and the result goes clockwise.
        // The cosine shrinks east-west offsets at high latitudes.
        double rad = Math.atan2(lng * Math.cos(Math.toRadians(northRadOrigin)), lat);
        // atan2 returns values in -180..180; adding 360 and taking the remainder maps them into
        // 0..360, so -90 becomes 270.
        return (Math.toDegrees(rad) + 360.0) % 360.0;
    }

    /** Initial bearing (degrees, 0–360) from (lat1,lng1) to (lat2,lng2). */
    public static double bearing(double lat1, double lng1, double lat2, double lng2) {
        // Identical points have no defined direction, so the result is fixed at 0 rather than left
        // to atan2.
        if (lat1 == lat2 && lng1 == lng2) return 0.0;
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dLng = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dLng) * Math.cos(phi2);
        // This is the standard great-circle initial-bearing formula. The bearing generally changes
        // along the route, so this holds only at the start point.
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLng);
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }
}

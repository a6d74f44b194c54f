/*
 * A mutable latitude, longitude and optional elevation. The constructors and setters clamp
 * latitude and longitude to map limits. Elevation is stored as given, and null means no elevation.
 */
package com.dradara.map.state.geo;

public final class GeoPoint {

    private double lat;
    private double lon;
    /**
     * Can be null. setEle performs no range check.
     */
    private Double ele;

    // The byte argument only distinguishes this overload and is ignored
    private GeoPoint(double lat, double lon, byte flag) {
        this.lat = clampLat(lat);
        this.lon = clampLon(lon);
        this.ele = null;
    }

    private GeoPoint(double lat, double lon) {
        this(lat, lon, (byte) 0);
    }

    public final double getLat() {
        return this.lat;
    }

    public final void setLat(double lat) {
        this.lat = clampLat(lat);
    }

    public final double getLon() {
        return this.lon;
    }

    public final void setLon(double lon) {
        this.lon = clampLon(lon);
    }

    public final Double getEle() {
        return this.ele;
    }

    public final void setEle(Double ele) {
        this.ele = ele;
    }

    // Web Mercator latitude limits
    private static double clampLat(double lat) {
        // For example, 90 becomes 85.05112878 and -100 becomes -85.05112878. NaN passes through
        // unchanged, because Math.max and Math.min return NaN for it.
        return Math.min(Math.max(lat, -85.05112878), 85.05112878);
    }

    private static double clampLon(double lon) {
        // For example, 200 becomes 180.0 and -190 becomes -180.0.
        return Math.min(Math.max(lon, -180.0), 180.0);
    }
}

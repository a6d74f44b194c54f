/*
 * Keeps a latitude/longitude pair clamped to the same ranges as LandPoint, plus an optional Double
 * tag that starts as null; every setter clamps again.
 */
package com.dradara.geo.state2;

public final class LatLon {
    private double lat;
    private double lon;

    private Double tag;

    private LatLon(double lat, double lon) {
        // Out-of-range inputs are pinned rather than rejected, so lon 250 is stored as 180.
        this.lat = clampLat(lat);
        this.lon = clampLon(lon);
        tag = null;
    }

    public double getLat() {
        return lat;
    }

    private void setLatRaw(double val) {
        this.lat = clampLat(val);
    }

    public double getLon() {
        return lon;
    }

    private void setLonRaw(double val) {
        this.lon = clampLon(val);
    }

    private Double getTag() {
        return tag;
    }

    private void setTag(Double tag) {
        this.tag = tag;
    }

    private static double clampLat(double val) {
        return Math.min(Math.max(val, -85.05112878), 85.05112878);
    }

    private static double clampLon(double val) {
        return Math.min(Math.max(val, -180.0), 180.0);
    }
}

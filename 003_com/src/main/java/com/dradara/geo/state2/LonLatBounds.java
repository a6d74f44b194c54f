/*
 * Accumulates the smallest and largest latitude and longitude seen, with all four limits starting
 * as null and widening as values are included. Null inputs are skipped throughout. isEmpty stays
 * true until at least one latitude and one longitude have been included. fitZoom reads the same
 * fields to choose a map zoom level through the tile helpers in GeoUtils.
 */
package com.dradara.geo.state2;

import com.dradara.desktop.model.GeoSensor;

import java.util.Objects;

import org.cydebex.geo.GeoUtils;
import org.cydebex.geo.tile.TilePixel;

public final class LonLatBounds {
    private Double latMin, latMax;
    private Double lonMin, lonMax;

    public final Double getLatMax() {
        return latMax;
    }

    public final Double getLatMin() {
        return latMin;
    }

    public final Double getLonMax() {
        return lonMax;
    }

    public final Double getLonMin() {
        return lonMin;
    }

    public final void includeLat(Double val) {
        // A single value updates both limits, so includeLat(10) then includeLat(-5) leaves latMin
        // at -5 and latMax at 10.
        includeLatMax(val);
        includeLatMin(val);
    }

    public final void includeLon(Double val) {
        includeLonMax(val);
        includeLonMin(val);
    }

    private void includeLatMax(Double val) {
        if (val == null) return;
        latMax = maxOf(val, latMax);
    }

    private void includeLatMin(Double val) {
        if (val == null) return;
        latMin = minOf(val, latMin);
    }

    private void includeLonMax(Double val) {
        if (val == null) return;
        lonMax = maxOf(val, lonMax);
    }

    private void includeLonMin(Double val) {
        if (val == null) return;
        lonMin = minOf(val, lonMin);
    }

    public final boolean isEmpty() {
        // Latitude and longitude are filled independently, so after only latitude values the
        // bounds are still empty and both spans return 0.
        return latMax == null || latMin == null || lonMax == null || lonMin == null;
    }

    /**
     * Each sensor limit is included as a single value, so a null limit is ignored rather than
     * clearing the range.
     */
    private void includeRange(GeoSensor sensor) {
        includeLat(sensor.getLatMax().get());
        includeLat(sensor.getLatMin().get());
        includeLon(sensor.getLonMax().get());
        includeLon(sensor.getLonMin().get());
    }

    private void includeBounds(LonLatBounds bounds) {
        if (bounds == null) return;
        includeLat(bounds.latMin);
        includeLat(bounds.latMax);
        includeLon(bounds.lonMin);
        includeLon(bounds.lonMax);
    }

    private double latSpan() {
        if (isEmpty()) return 0;
        return latMax - latMin;
    }

    private double lonSpan() {
        if (isEmpty()) return 0;
        return lonMax - lonMin;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof LonLatBounds other) {
            // Uses Double.equals, which treats NaN as equal to NaN and 0.0 as different from -0.0;
            // this matches the Objects.hash used in hashCode.
            return sameValue(latMin, other.latMin)
                    && sameValue(latMax, other.latMax)
                    && sameValue(lonMin, other.lonMin)
                    && sameValue(lonMax, other.lonMax);
        }
        // For any object that is not a LonLatBounds this falls back to identity equality. hashCode
        // is overridden to match.
        return super.equals(o);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(latMin, latMax, lonMin, lonMax);
    }

    @Override
    public final String toString() {
        return String.format("LonLatBounds[latMin=%s,lonMin=%s,latMax=%s,lonMax=%s]",
                latMin, lonMin,
                latMax, lonMax);
    }

    private static boolean sameValue(Double left, Double right) {
        if (left == null && right == null) return true;
        if (left == null || right == null) return false;
        return left.equals(right);
    }

    private static Double minOf(Double left, Double right) {
        if (left == null && right == null) return null;
        if (left == null) return right;
        if (right == null) return left;
        return Math.min(left, right);
    }

    private static Double maxOf(Double left, Double right) {
        if (left == null && right == null) return null;
        if (left == null) return right;
        if (right == null) return left;
        return Math.max(left, right);
    }

    // Highest zoom level (8..19) at which the bounds still fit into w x h pixels.
    private static int fitZoom(int w, int h, LonLatBounds rect) {
        // Empty bounds give the top level, 19, without calling GeoUtils.
        if (rect.isEmpty()) return 19;
        int wp = 0, hp = 0;
        double minLat = rect.latMin;
        double minLon = rect.lonMin;
        double maxLat = rect.latMax;
        double maxLon = rect.lonMax;

        int fzoom = 8;
        for (int zoom = fzoom; zoom <= 19; zoom++) {
            TilePixel tileX1 = GeoUtils.getTileX(minLon, zoom);
            TilePixel tileY1 = GeoUtils.getTileY(minLat, zoom);
            TilePixel tileX2 = GeoUtils.getTileX(maxLon, zoom);
            TilePixel tileY2 = GeoUtils.getTileY(maxLat, zoom);

            // The smaller and larger tile pixels are chosen per axis, so the order of the
            // coordinates does not affect the pixel extent.
            TilePixel minX = tileX1.getValue() < tileX2.getValue() ? tileX1 : tileX2;
            TilePixel minY = tileY1.getValue() < tileY2.getValue() ? tileY1 : tileY2;
            TilePixel maxX = tileX1.getValue() > tileX2.getValue() ? tileX1 : tileX2;
            TilePixel maxY = tileY1.getValue() > tileY2.getValue() ? tileY1 : tileY2;
            wp = (int) (maxX.getPixelGlobal() - minX.getPixelGlobal());
            hp = (int) (maxY.getPixelGlobal() - minY.getPixelGlobal());

            // Stops at the first zoom whose extent exceeds the box and returns the previous level;
            // if 8 through 12 fit and 13 does not, the result is 12, and if even 8 is too large, 8
            // is still returned.
            if (wp > w || hp > h) break;
            fzoom = zoom;
        }
        return fzoom;
    }
}

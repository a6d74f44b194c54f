package org.cydebex.geo;

/**
 * Geographic helpers for Web Mercator (slippy map) tiles.
 */
public final class GeoUtils {

    private GeoUtils() {
    }

    /**
     * Bounds of tile z/x/y in degrees as {latMin, lonMin, latMax, lonMax}.
     */
    public static double[] tileBounds(int zoom, int x, int y) {
        double n = Math.pow(2, zoom);
        return new double[]{tileLat(y + 1, n), x / n * 360.0 - 180.0, tileLat(y, n), (x + 1) / n * 360.0 - 180.0};
    }

    private static double tileLat(int y, double n) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n))));
    }
}

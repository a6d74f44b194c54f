package org.cydebex.geo;

import org.cydebex.geo.tile.TilePixel;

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
        // There are 2^zoom tiles along each axis at this zoom.
        double n = Math.pow(2, zoom);
        // Rows grow southward, so row y + 1 gives the southern edge. For example, tile 0/0/0 spans
        // longitudes -180 to 180.
        return new double[]{tileLat(y + 1, n), x / n * 360.0 - 180.0, tileLat(y, n), (x + 1) / n * 360.0 - 180.0};
    }

    private static double tileLat(int y, double n) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n))));
    }
    /**
     * Distance in meters between two points (haversine), with the height difference el2 - el1 in meters.
     */
    public static double distance(double lat1, double lat2, double lon1, double lon2, double el1, double el2) {
        final int r = 6371; // Earth radius, km
        double latDistance = Math.toRadians(lat2 - lat1);
        double lonDistance = Math.toRadians(lon2 - lon1);
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // The radius is in km, so multiplying by 1000 gives the surface distance in metres.
        double d = r * c * 1000;
        // The sign does not matter because the difference is squared.
        double height = el1 - el2;
        // The surface distance and the height difference are combined as a straight line, not as a
        // path along the terrain.
        return Math.sqrt(d * d + height * height);
    }

    /** Tile column of a longitude at the zoom, in tile units. */
    public static TilePixel getTileX(double lon, int zoom) {
        return new TilePixel((lon + 180) / 360 * Math.pow(2, zoom));
    }

    /** Tile row of a latitude at the zoom (Web Mercator), in tile units. */
    public static TilePixel getTileY(double lat, int zoom) {
        double latRad = Math.toRadians(lat);
        // tan plus sec grows without bound near ±90°, so the poles give no finite row.
        return new TilePixel((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * Math.pow(2, zoom));
    }

    /** Wraps a longitude into [-180, 180). */
    public static double lonNormalize(double lon) {
        // Adding 360 before the second modulo keeps negative inputs in range. For example, 190
        // gives -170 and -190 gives 170.
        return ((lon + 180) % 360 + 360) % 360 - 180;
    }

    /** Meters per pixel at the equator for 256 pixel tiles. */
    public static double calcMetersPerPixel(int zoom) {
        // 6378137 m is the WGS84 equatorial radius. For example, zoom 0 gives about 156543 m per
        // pixel.
        return 2 * Math.PI * 6378137 / (256 * Math.pow(2, zoom));
    }
}

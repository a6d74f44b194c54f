/*
 * Converts longitude and latitude to global pixel coordinates on a 256-pixel tile grid for one
 * zoom level, clamped to 8..19, using the Web Mercator projection. Single points become
 * GeoPosition values, and corner pairs become GeoBounds ordered into a min and a max corner.
 * fitZoom searches upward from zoom 8 for the deepest level whose tile-pixel box for a
 * LonLatBounds still fits a viewport.
 */
package com.dradara.geo.state;

import com.dradara.geo.state2.LatLon;
import com.dradara.geo.state2.LonLatBounds;
import org.cydebex.geo.GeoUtils;
import org.cydebex.geo.tile.TilePixel;

public final class ZoomLevel {
    private final int zoom;
    private final double scale;
    private final double pixelSize;

    public ZoomLevel(int zoom) {
        this.zoom = clampZoom(zoom);
        // scale is the tile count per axis, 2^zoom; zoom 8 gives 256 tiles and a pixelSize of
        // 65536.
        this.scale = Math.pow(2.0, this.zoom);
        this.pixelSize = Math.ceil(256.0 * scale);
    }

    public final int getZoom() {
        return zoom;
    }

    private boolean isMaxZoom() {
        return zoom == 19;
    }

    private double getScale() {
        return scale;
    }

    private double getPixelSize() {
        return pixelSize;
    }

    public final PixelGeo lonToPixelX(Double lon) {
        lon = clampLon(lon);
        // Maps longitude linearly onto tile units; lon 0 at zoom 8 gives 128, which becomes pixel
        // 32768.
        double x = (lon + 180) / 360 * scale;
        if (x < 0)
            x = 0;
        // After clamping to ±180 the largest x is exactly scale, so lon 180 drops to scale - 1,
        // the last tile.
        if (x >= scale)
            x -= 1; // corner case
        return new PixelGeo(this, x * 256);
    }

    public final PixelGeo latToPixelY(Double lat) {
        // широта ограничивается тем же диапазоном, что и долгота (±180); выход за карту отсекается ниже
        lat = clampLon(lat);
        double latRad = Math.toRadians(lat);
        // Gives Web Mercator y in tile units: latitude 0 gives scale / 2, north is smaller and
        // south larger. Results outside the map are clamped below.
        double y = (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2 * scale;

        if (y < 0)
            y = 0;
        if (y >= scale)
            y = scale - 1; // corner case

        return new PixelGeo(this, y * 256);
    }

    public final GeoPosition toPixelPoint(double lat, double lon) {
        return new GeoPosition(this, lonToPixelX(lon), latToPixelY(lat));
    }

    private GeoPosition toPixelPointFrom(LatLon latLon) {
        return toPixelPoint(latLon.getLat(), latLon.getLon());
    }

    private GeoBounds toPixelBounds(double lat1, double lon1, double lat2, double lon2) {
        PixelGeo x1 = lonToPixelX(lon1);
        PixelGeo y1 = latToPixelY(lat1);
        PixelGeo x2 = lonToPixelX(lon2);
        PixelGeo y2 = latToPixelY(lat2);

        // Ordering by value makes the result the same whichever corner comes first; the northern
        // latitude gives minY.
        PixelGeo minX = PixelGeo.min(x1, x2);
        PixelGeo minY = PixelGeo.min(y1, y2);
        PixelGeo maxX = PixelGeo.max(x1, x2);
        PixelGeo maxY = PixelGeo.max(y1, y2);

        return new GeoBounds(this,
                new GeoPosition(this, minX, minY),
                new GeoPosition(this, maxX, maxY));
    }

    private GeoBounds toPixelBoundsFrom(LonLatBounds bounds) {
        double latMin = bounds.getLatMin();
        double lonMin = bounds.getLonMin();
        double latMax = bounds.getLatMax();
        double lonMax = bounds.getLonMax();

        PixelGeo x1 = lonToPixelX(lonMin);
        PixelGeo y1 = latToPixelY(latMin);
        PixelGeo x2 = lonToPixelX(lonMax);
        PixelGeo y2 = latToPixelY(latMax);

        PixelGeo minX = PixelGeo.min(x1, x2);
        PixelGeo minY = PixelGeo.min(y1, y2);
        PixelGeo maxX = PixelGeo.max(x1, x2);
        PixelGeo maxY = PixelGeo.max(y1, y2);

        return new GeoBounds(this,
                new GeoPosition(this, minX, minY),
                new GeoPosition(this, maxX, maxY));
    }

    @Override
    public final String toString() {
        // Produces text such as "Zoom@<hash>[8]"; the hash comes from Object.hashCode because this
        // class does not override it.
        return String.format("Zoom@" + hashCode() + "[%s]", getZoom());
    }

    private static int clampZoom(Integer zoom) {
        if (zoom == null) zoom = 0;
        // Null becomes 0 and is raised to the floor of 8; anything above 19 is cut to 19.
        return Math.min(Math.max(zoom, 8), 19);
    }

    private static double clampLat(Double lat) {
        if (lat == null) lat = 0.0;
        return Math.min(Math.max(lat, -85.05112878), 85.05112878);
    }

    private static double clampLon(Double lon) {
        if (lon == null) lon = 0.0;
        return Math.min(Math.max(lon, -180.0), 180.0);
    }

    public static final ZoomLevel MAX_ZOOM_LEVEL = new ZoomLevel(19);

    private static ZoomLevel getMaxZoom() {
        return MAX_ZOOM_LEVEL;
    }

    private static ZoomLevel fitZoom(int viewportWidthPx, int viewportHeightPx, LonLatBounds bounds) {
        // Выбираем максимальный возможный zoom, при котором вся область bounds помещается в viewport
        int bestZoom = 8;

        // Empty bounds yield the deepest zoom, 19.
        if (!bounds.isEmpty()) {
            double latMin = bounds.getLatMin();
            double lonMin = bounds.getLonMin();
            double latMax = bounds.getLatMax();
            double lonMax = bounds.getLonMax();

            // Breaks at the first zoom whose box does not fit and keeps the last one that did; if
            // zoom 8 already fails, 8 stands. For example, a 300×200 box at zoom 10 fits a 400×300
            // viewport; if zoom 11 gives 600×400, the result is 10.
            for (int z = 8; z <= 19; z++) {
                TilePixel aX = GeoUtils.getTileX(lonMin, z);
                TilePixel aY = GeoUtils.getTileY(latMin, z);
                TilePixel bX = GeoUtils.getTileX(lonMax, z);
                TilePixel bY = GeoUtils.getTileY(latMax, z);

                TilePixel minX = (aX.getValue() < bX.getValue()) ? aX : bX;
                TilePixel minY = (aY.getValue() < bY.getValue()) ? aY : bY;
                TilePixel maxX = (aX.getValue() > bX.getValue()) ? aX : bX;
                TilePixel maxY = (aY.getValue() > bY.getValue()) ? aY : bY;

                double pxMinX = minX.getPixelGlobal();
                double pxMinY = minY.getPixelGlobal();
                double pxMaxX = maxX.getPixelGlobal();
                double pxMaxY = maxY.getPixelGlobal();

                // The int cast drops fractional pixels, so a 400.9-pixel box counts as 400 and
                // fits a 400-pixel viewport.
                int boxWidth = (int) (pxMaxX - pxMinX);
                int boxHeight = (int) (pxMaxY - pxMinY);

                if (boxWidth <= viewportWidthPx && boxHeight <= viewportHeightPx) {
                    bestZoom = z;
                } else {
                    break;
                }
            }
        } else {
            bestZoom = 19;
        }

        return new ZoomLevel(bestZoom);
    }

}

package org.cydebex.geo;

/**
 * Projects degrees to pixels of the whole map (Web Mercator, 256 pixel tiles) at one zoom.
 */
public final class MapZoom {

    private final int zoom;

    public MapZoom(int zoom) {
        this.zoom = zoom;
    }

    public double pixelX(double lon) {
        return GeoUtils.getTileX(lon, zoom).getPixelGlobal();
    }

    public double pixelY(double lat) {
        return GeoUtils.getTileY(lat, zoom).getPixelGlobal();
    }
}

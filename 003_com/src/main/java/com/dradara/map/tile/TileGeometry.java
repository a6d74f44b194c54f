/*
 * Describes a tile of pixelWidth by pixelHeight pixels centred on a point in integer map units,
 * and converts unit coordinates to pixel columns and rows. Every value is fixed in the constructor
 * from the zoom and the vertical factor.
 */
package com.dradara.map.tile;

import org.cydebex.geo.GeoUtils;

public final class TileGeometry {
    private final int pixelWidth, pixelHeight;
    private final int zoom;
    private final long unitsPerPixel;
    private final long centerX, centerY;
    private final long widthUnits;
    private final long heightUnits;
    private final long minX, maxX;
    private final long minY, maxY;
    private final double scaleX, scaleY;

    private final int xFactor, yFactor;

    public TileGeometry(int pixelWidth, int pixelHeight, int zoom, long centerX, long centerY, int heightPlus) {
        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;
        this.zoom = zoom;

        this.centerX = centerX;
        this.centerY = centerY;

        // The per-pixel value from GeoUtils is scaled by 1000 and truncated to a whole number.
        unitsPerPixel = new Double(1000 * GeoUtils.calcMetersPerPixel(zoom)).longValue();

        xFactor = 1;
        // a zero factor falls back to 1
        yFactor = heightPlus==0 ? 1 : heightPlus;

        // Each pixel spans unitsPerPixel divided by the factor, truncated before multiplying.
        widthUnits = pixelWidth * (long)(unitsPerPixel/(double)xFactor);
        // With odd widths the extra unit goes right: width 5 centred at 0 gives minX -2 and maxX
        // 3.
        minX = centerX - widthUnits / 2;
        maxX = minX + widthUnits;

        // A factor of 2 halves the vertical extent per pixel, so the tile covers half the height
        // in units.
        heightUnits = this.pixelHeight *(long)(unitsPerPixel / (double)yFactor);
        minY = centerY - heightUnits / 2;
        maxY = minY + heightUnits;

        // These scales are pixels per unit, which is about 1/unitsPerPixel when the factor is 1.
        scaleX = this.pixelWidth / (double) widthUnits;
        scaleY = this.pixelHeight / (double) heightUnits;
    }

    private int getPixelWidth() {
        return pixelWidth;
    }

    public final int getPixelHeight() {
        return pixelHeight;
    }

    public final long getUnitsPerPixel() {
        return unitsPerPixel;
    }

    public final long getMinX() {
        return minX;
    }

    private int getZoom(){
        return zoom;
    }

    public final long getMaxX() {
        return maxX;
    }

    private long getWidthUnits() {
        return widthUnits;
    }

    private long getMinY() {
        return minY;
    }

    private long getMaxY() {
        return maxY;
    }

    private long getHeightUnits() {
        return heightUnits;
    }

    /**
     * The cast truncates toward zero: with 10 units per pixel, minX + 25 gives column 2, and units
     * left of minX give negative columns.
     */
    public final int toPixelX(long unitX) {
        return (int)(scaleX * (unitX - minX));
    }

    // pixel rows grow downwards, so the y axis is flipped
    public final int toPixelY(long unitY) {
        // unitY at minY gives pixelHeight, and at maxY gives 0.
        return (int)(pixelHeight - scaleY * (unitY - minY));
    }

}

package org.cydebex.geo.tile;

/**
 * A position along one axis of the tile grid at one zoom, in tile units: the integer part is the
 * tile index.
 */
public final class TilePixel {

    private final double value;

    public TilePixel(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    /** The position in pixels of the whole map, 256 pixels a tile. */
    public double getPixelGlobal() {
        // At zoom z the whole map is 256 * 2^z pixels wide. For example, 1.5 tiles is pixel 384.
        return value * 256;
    }
}

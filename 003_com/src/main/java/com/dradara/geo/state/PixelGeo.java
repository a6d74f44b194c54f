/*
 * Stores one pixel coordinate at a zoom, together with the 256-pixel tile it falls in, computed
 * once in the constructor. Instances are immutable; offsetBy and the from helpers return new
 * objects. A snapshot records the value, tile and zoom, and PixelChanges reports current minus
 * snapshot for each.
 */
package com.dradara.geo.state;

import org.cydebex.geo.GeoUtils;

/**
 * Объект для хранения координаты в пикселях. Включает пиксель и тайл.
 */
public final class PixelGeo extends ZoomedGeo {

    private final double value;
    private final int tileIndex;

    /**
     * Условная координата в многоуровневом изображении мира, которая зависит от приближения.
     */
    public PixelGeo(ZoomLevel zoom, double value) {
        super(zoom);
        this.value = value;
        // Using floor rather than a plain cast keeps negative values in the tile to the left. For
        // example, 600 gives tile 2 and -10 gives tile -1.
        this.tileIndex = (int) Math.floor(value / 256);
    }

    public final double getValue() {
        return value;
    }

    public final int getTileIndex() {
        return tileIndex;
    }

    private double getTileStart() {
        // This is the pixel where the tile begins, e.g. tile 2 starts at 512.
        return tileIndex * 256;
    }

    public final PixelGeo offsetBy(double delta) {
        return new PixelGeo(getZoom(), value + delta);
    }

    //region Object Override
    @Override
    public final String toString() {
        return String.format("GeoPixel[value=%s;tileIndex=%s]", String.format("%.8f", value), tileIndex);
    }
    //endregion

    public static PixelGeo min(PixelGeo a, PixelGeo b) {
        // On equal values, both min and max return b.
        return a.value < b.value ? a : b;
    }

    public static PixelGeo max(PixelGeo a, PixelGeo b) {
        return a.value > b.value ? a : b;
    }

    //region Snapshot
    public final PixelSnapshot newSnapshot()
    {
        return new PixelSnapshot();
    }

    @Override
    public final ZoomSnapshot snapshot() {
        return newSnapshot();
    }

    public final PixelChanges changesFrom(PixelSnapshot prev) {
        return new PixelChanges(prev);
    }

    public final class PixelSnapshot extends ZoomSnapshot
    {
        public final double value;
        public final int tileIndex;

        protected PixelSnapshot()
        {
            super();
            this.value = getValue();
            this.tileIndex = getTileIndex();
        }

    }

    public final class PixelChanges extends ZoomChanges
    {
        public final double valueDelta;
        public final int tileDelta;

        protected PixelChanges(PixelSnapshot prev)
        {
            // The parent computes the zoom delta through snapshot(), which here builds a
            // PixelSnapshot.
            super(prev);
            PixelSnapshot sn = newSnapshot();
            // Deltas are current minus previous. For example, 600 now against 500 before gives 100
            // and a tile delta of 1.
            this.valueDelta = sn.value - prev.value;
            this.tileDelta = sn.tileIndex - prev.tileIndex;
        }

        @Override
        public final boolean hasChanged()
        {
            return super.hasChanged() || valueDelta != 0 || tileDelta != 0;
        }
    }
    //endregion

    //region from

    private static PixelGeo fromLongitude(ZoomLevel zoom, Double longitude)
    {
        // The result is in tile units: the world fraction times 2^zoom. For example, a normalized
        // longitude of 90 at zoom 2 gives (270/360)*4 = 3. A result equal to mapSize is reduced by
        // 1.
        longitude = GeoUtils.lonNormalize(longitude);
        double mapSize = Math.pow(2, zoom.getZoom());
        double res = ((longitude + 180) / 360) * mapSize;
        if (res < 0)
        {
            res = 0;
        }
        if (res >= mapSize)
        {
            res -= 1;
        }
        return new PixelGeo(zoom, res);
    }

    private static PixelGeo fromLatitude(ZoomLevel zoom, Double latitude)
    {
        // Computes the Web Mercator row in tile units, clamped into 0..mapSize-1. For example, a
        // normalized latitude of 0 at zoom 2 gives 0.5*4 = 2.
        latitude = GeoUtils.lonNormalize(latitude);
        double mapSize = Math.pow(2, zoom.getZoom());
        double res = (1 - Math.log(Math.tan(Math.toRadians(latitude)) + 1 / Math.cos(Math.toRadians(latitude))) / Math.PI) / 2 * mapSize;
        if (res < 0)
        {
            res = 0;
        }
        if (res >= mapSize)
        {
            res = mapSize - 1;
        }
        return new PixelGeo(zoom, res);
    }
    //endregion

}

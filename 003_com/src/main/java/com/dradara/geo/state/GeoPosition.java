/*
 * Pairs a horizontal and a vertical PixelGeo at one zoom into an immutable point, and provides
 * snapshot and change objects for it. A snapshot records the zoom index plus both pixel snapshots.
 * PositionChanges compares this position against a snapshot, which may come from another position,
 * and reports a change when the zoom or either pixel differs.
 */
package com.dradara.geo.state;

import org.cydebex.core.state.Point;

public final class GeoPosition extends ZoomedGeo {

    private final PixelGeo lonPixel;
    private final PixelGeo latPixel;

    public GeoPosition(ZoomLevel zoom, PixelGeo lonPixel, PixelGeo latPixel) {
        super(zoom);
        this.lonPixel = lonPixel;
        this.latPixel = latPixel;
    }

    /**
     * The raw values become PixelGeo pixel values directly, each tagged with the same zoom as the
     * position.
     */
    public GeoPosition(ZoomLevel zoom, double lon, double lat) {
        this(zoom, new PixelGeo(zoom, lon), new PixelGeo(zoom, lat));
    }

    public final PixelGeo getLon() {
        return this.lonPixel;
    }

    public final PixelGeo getLat() {
        return this.latPixel;
    }

    private GeoPosition offsetBy(double lonDelta, double latDelta) {
        // Returns a new position and leaves this one untouched. Both axes keep this position's
        // zoom.
        return new GeoPosition(getZoom(), lonPixel.offsetBy(lonDelta), latPixel.offsetBy(latDelta));
    }

    //region Object overrides
    @Override
    public final String toString() {
        return String.format("GeoPosition[x=%s;y=%s;z=%s]", lonPixel, latPixel, getZoom().getZoom());
    }
    //endregion

    public static Point delta(GeoPosition a, GeoPosition b) {
        // Computes b minus a on each axis in pixel units. For example, a lon 100 and b lon 160
        // give x 60.
        return new Point(b.lonPixel.getValue() - a.lonPixel.getValue(), b.latPixel.getValue() - a.latPixel.getValue());
    }

    //region snapshot

    public final class PositionSnapshot extends ZoomSnapshot {

        public final PixelGeo.PixelSnapshot lonSnapshot;
        public final PixelGeo.PixelSnapshot latSnapshot;

        protected PositionSnapshot()
        {
            super();

            lonSnapshot = getLon().newSnapshot();
            latSnapshot = getLat().newSnapshot();
        }
    }

    public final class PositionChanges extends ZoomChanges {

        public final PixelGeo.PixelChanges lonChanges;
        public final PixelGeo.PixelChanges latChanges;

        public PositionChanges(PositionSnapshot prev)
        {
            // The parent computes the zoom delta first by calling snapshot(), which builds a fresh
            // PositionSnapshot of this position.
            super(prev);
            this.lonChanges = getLon().changesFrom(prev.lonSnapshot);
            this.latChanges = getLat().changesFrom(prev.latSnapshot);
        }

        @Override
        public final boolean hasChanged() {
            return super.hasChanged() || lonChanges.hasChanged() || latChanges.hasChanged();
        }
    }

    public final PositionSnapshot newSnapshot() {
        return new PositionSnapshot();
    }

    private PositionChanges changesFrom(PositionSnapshot prev) {
        return new PositionChanges(prev);
    }

    @Override
    public final ZoomSnapshot snapshot() {
        return new PositionSnapshot();
    }
    //endregion
}

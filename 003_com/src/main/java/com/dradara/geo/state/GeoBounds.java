/*
 * Holds two pixel-space corner positions at one zoom and derives the center of the box between
 * them. Spans are clamped at zero, so on an axis where max lies below min the box collapses onto
 * the min corner.
 */
package com.dradara.geo.state;

public final class GeoBounds
        extends ZoomedGeo
{
    private final GeoPosition min;
    private final GeoPosition max;

    public GeoBounds(ZoomLevel zoom, GeoPosition min, GeoPosition max)
    {
        super(zoom);
        this.min = min;
        this.max = max;
    }

    private GeoPosition getMin()
    {
        return this.min;
    }

    private GeoPosition getMax()
    {
        return this.max;
    }

    private double getLonSpan()
    {
        return Math.max(this.max.getLon().getValue() - this.min.getLon().getValue(), 0);
    }

    private double getLatSpan()
    {
        return Math.max(this.max.getLat().getValue() - this.min.getLat().getValue(), 0);
    }

    /**
     * Adds half of each clamped span to the min corner. For example, lon min 100 and max 300 give
     * x 200, while min 300 and max 100 give x 300. The result is a new position at this box's
     * zoom.
     */
    public final GeoPosition getCenter()
    {
        ZoomLevel zoom = getZoom();
        double x = min.getLon().getValue() + Math.max(this.max.getLon().getValue() - this.min.getLon().getValue(), 0) / 2;
        double y = min.getLat().getValue() + Math.max(this.max.getLat().getValue() - this.min.getLat().getValue(), 0) / 2;
        return new GeoPosition(zoom, x, y);
    }


    @Override
    public final String toString()
    {
        return String.format("GeoBounds[min=%s;max=%s]", this.min, this.max);
    }

}

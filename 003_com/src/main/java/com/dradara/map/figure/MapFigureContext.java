/*
 * Wraps a GeoMapIndicator so that figures can project latitude and longitude to screen pixels
 * using that indicator's zoom, offsets and affine transform.
 */
package com.dradara.map.figure;

import com.dradara.indicator.GeoMapIndicator;
import com.dradara.sdk.figures.FigureContext;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import com.dradara.geo.state.ZoomLevel;

public class MapFigureContext extends FigureContext<GeoMapIndicator> {

    public ZoomLevel zoom;
    public double offsetX, offsetY;
    public AffineTransform transform;

    /**
     * Copies the indicator's current field references, so later reassignment of those indicator
     * fields is not seen by this context.
     */
    public MapFigureContext(GeoMapIndicator indicator) {
        super(indicator);
        this.zoom = indicator.zoom;
        this.offsetX = indicator.offsetX;
        this.offsetY = indicator.offsetY;
        this.transform = indicator.transform;
    }

    /**
     * Converts longitude to pixel x and latitude to pixel y at the stored zoom, then applies the
     * transform in place on that same point.
     */
    public final Point2D.Double project(double lat, double lon) {
        Point2D.Double point = new Point2D.Double(zoom.lonToPixelX(lon).getValue(), zoom.latToPixelY(lat).getValue());
        transform.transform(point, point);
        return point;
    }
}

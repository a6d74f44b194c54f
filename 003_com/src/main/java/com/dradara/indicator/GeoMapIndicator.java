package com.dradara.indicator;

import com.dradara.sdk.IndicatorContext;

import java.awt.geom.AffineTransform;

import com.dradara.geo.state.ZoomLevel;

/**
 * Drawing context of the geo map indicator: the map zoom, the offset of the map pixels and the
 * transform from map pixels to the canvas.
 */
public class GeoMapIndicator extends IndicatorContext {

    /** Where the vehicle sits on the canvas; {@link VehicleAnchorProperty} titles follow this order. */
    public enum VehicleAnchor {
        CENTER, BOTTOM_THIRD
    }

    /**
     * These public fields start unset: zoom and transform are null and the offsets 0 until
     * assigned.
     */
    public ZoomLevel zoom;
    public double offsetX, offsetY;
    public AffineTransform transform;

    public GeoMapIndicator(Player player, Canvas canvas) {
        super(player, canvas);
    }
}

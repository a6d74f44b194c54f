package com.dradara.desktop.layers;

import com.dradara.map.state.GeoBounds;
import com.dradara.map.state.GeoPixel;
import com.dradara.map.state.GeoPosition;
import com.dradara.map.state.GeoSize;
import com.dradara.map.state.Zoom;
import com.dradara.map.state.ZoomHolder;
import com.dradara.map.state.geo.LonLatBounds;

/**
 * Keeps the layer size and the pixel position of its top-left corner at one zoom.
 */
public final class MarkerLayer extends ZoomHolder {
    private GeoSize bounds;
    private GeoPosition position;

    private MarkerLayer(GeoSize newBounds, GeoPosition newPosition) {
        super(newBounds.getZoom());
        this.bounds = newBounds;
        this.position = newPosition;
    }

    protected final GeoSize getBounds() {
        return this.bounds;
    }

    /**
     * Возврат положения.
     *
     * @return Returns the position.
     */
    public final GeoPosition getPosition() {
        return this.position;
    }

    /**
     * Установка положения.
     *
     * @param newPosition newPosition
     */
    public final void setPosition(GeoPosition newPosition) {
        this.position = newPosition;
    }

    public final GeoPixel getOffsetX() {
        return this.getPosition().getX();
    }

    public final GeoPixel getY() {
        return this.getPosition().getY();
    }

    /**
     * Shifts the given point by half the layer size so that it lands in the middle; for a 800x600
     * layer, centering on (1000, 500) stores (600, 200).
     */
    private void centerOn(GeoPosition newPosition) {
        double cx = -this.bounds.getWidth() / 2.0;
        double cy = -this.bounds.getHeight() / 2.0;
        this.setPosition(new GeoPosition(
                newPosition.getZoom(),
                newPosition.getX().offsetBy(cx),
                newPosition.getY().offsetBy(cy)
        ));
    }

    /**
     * Converts the lon/lat box to pixels at the current zoom and centers the layer on its middle.
     */
    private void centerOnBounds(LonLatBounds newPositionBounds) {
        Zoom zoom = this.getZoom();
        double minLat = newPositionBounds.getLatMin();
        double minLon = newPositionBounds.getLonMin();
        double maxLat = newPositionBounds.getLatMax();
        double maxLon = newPositionBounds.getLonMax();

        GeoPixel fromX = zoom.toPixelX(minLon);
        GeoPixel fromY = zoom.toPixelY(minLat);
        GeoPixel toX = zoom.toPixelX(maxLon);
        GeoPixel toY = zoom.toPixelY(maxLat);

        // Min and max are taken per axis because pixel Y may grow while latitude falls, so the
        // converted corners can come out swapped.
        GeoPixel minX = GeoPixel.min(fromX, toX);
        GeoPixel minY = GeoPixel.min(fromY, toY);

        GeoPixel maxX = GeoPixel.max(fromX, toX);
        GeoPixel maxY = GeoPixel.max(fromY, toY);

        GeoPosition coordMin = new GeoPosition(zoom, minX, minY);
        GeoPosition coordMax = new GeoPosition(zoom, maxX, maxY);
        GeoBounds px = new GeoBounds(zoom, coordMin, coordMax);

        this.centerOn(px.getCenter());
    }

    /**
     * Captures the bounds and position states at construction so a later PositionChanges can
     * compare against them.
     */
    public class PositionState extends ZoomState {
        public final GeoSize.SizeState layerState;
        public final GeoPosition.PositionState positionState;

        protected PositionState() {
            super();
            this.layerState = MarkerLayer.this.getBounds().getState();
            this.positionState = MarkerLayer.this.getPosition().getState();
        }
    }

    public class PositionChanges extends ZoomChanges {
        private GeoSize.SizeChanges layerChanges;
        private GeoPosition.PositionChanges positionChanges;

        /**
         * Compares the layer's current bounds and position with the given snapshot; the snapshot
         * must be taken from this same layer.
         */
        public PositionChanges(PositionState state) {
            super(state);
            this.layerChanges = MarkerLayer.this.getBounds().changesFrom(state.layerState);
            GeoPosition position = MarkerLayer.this.getPosition();
            this.positionChanges = position.new PositionChanges(state.positionState);
        }

        /**
         * Check for changes.
         *
         * @return true if changes
         */
        @Override
        public final boolean isZoomChanged() {
            // True if the zoom, the layer size or the position differ from the snapshot.
            return super.isZoomChanged()
                    || this.layerChanges.isZoomChanged()
                    || this.positionChanges.isZoomChanged();
        }
    }

    @Override
    public final PositionState getState() {
        return new PositionState();
    }

    private PositionChanges createChanges(PositionState state) {
        return new PositionChanges(state);
    }
}

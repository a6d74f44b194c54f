/*
 * Keeps a marker layer's tile viewport and geo position at one zoom level. centerOn offsets a
 * target point by half the viewport so the target sits in the middle. centerOnBounds turns a
 * lon/lat box into pixel coordinates and centers on the box's middle. PositionState snapshots the
 * zoom, viewport and position. PositionChanges, built later from that snapshot, compares the
 * current values against it.
 */
package com.dradara.desktop.layers;

import com.dradara.geo.state.GeoBounds;
import com.dradara.geo.state.PixelGeo;
import com.dradara.geo.state.GeoPosition;
import com.dradara.geo.state.TileViewport;
import com.dradara.geo.state.ZoomLevel;
import com.dradara.geo.state.ZoomedGeo;
import com.dradara.map.state.geo.LonLatBounds;

public final class MarkerLayer extends ZoomedGeo {
    private TileViewport bounds;
    private GeoPosition position;

    private MarkerLayer(TileViewport newBounds, GeoPosition newPosition) {
        super(newBounds.getZoom());
        this.bounds = newBounds;
        this.position = newPosition;
    }

    protected final TileViewport getBounds() {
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

    /**
     * Returns the longitude part of the position, a pixel-space coordinate, even though the name
     * says offset X.
     */
    public final PixelGeo getOffsetX() {
        return this.getPosition().getLon();
    }

    /**
     * Returns the latitude part of the position as a pixel-space coordinate.
     */
    public final PixelGeo getY() {
        return this.getPosition().getLat();
    }

    /**
     * Offsets the target by minus half the viewport size. With an 800 by 600 viewport, the offsets
     * are -400 and -300. The zoom comes from the target position, not from this layer.
     */
    private void centerOn(GeoPosition newPosition) {
        double cx = -this.bounds.getWidth() / 2.0;
        double cy = -this.bounds.getHeight() / 2.0;
        this.setPosition(new GeoPosition(
                newPosition.getZoom(),
                newPosition.getLon().offsetBy(cx),
                newPosition.getLat().offsetBy(cy)
        ));
    }

    private void centerOnBounds(LonLatBounds newPositionBounds) {
        ZoomLevel zoom = this.getZoom();
        double minLat = newPositionBounds.getLatMin();
        double minLon = newPositionBounds.getLonMin();
        double maxLat = newPositionBounds.getLatMax();
        double maxLon = newPositionBounds.getLonMax();

        // Corners are converted at the layer's own zoom level.
        PixelGeo fromX = zoom.lonToPixelX(minLon);
        PixelGeo fromY = zoom.latToPixelY(minLat);
        PixelGeo toX = zoom.lonToPixelX(maxLon);
        PixelGeo toY = zoom.latToPixelY(maxLat);

        // Takes the min and max per axis, because pixel order need not follow degree order. The
        // box stays valid whichever corner maps lower.
        PixelGeo minX = PixelGeo.min(fromX, toX);
        PixelGeo minY = PixelGeo.min(fromY, toY);

        PixelGeo maxX = PixelGeo.max(fromX, toX);
        PixelGeo maxY = PixelGeo.max(fromY, toY);

        GeoPosition coordMin = new GeoPosition(zoom, minX, minY);
        GeoPosition coordMax = new GeoPosition(zoom, maxX, maxY);
        GeoBounds px = new GeoBounds(zoom, coordMin, coordMax);

        this.centerOn(px.getCenter());
    }

    /**
     * Inner class, so each snapshot is tied to the MarkerLayer that created it and reads its
     * current viewport and position.
     */
    public class PositionState extends ZoomSnapshot {
        public final TileViewport.TileViewportState layerState;
        public final GeoPosition.PositionSnapshot positionState;

        protected PositionState() {
            super();
            this.layerState = MarkerLayer.this.getBounds().createState();
            this.positionState = MarkerLayer.this.getPosition().newSnapshot();
        }
    }

    public class PositionChanges extends ZoomChanges {
        private TileViewport.TileViewportChanges layerChanges;
        private GeoPosition.PositionChanges positionChanges;

        /**
         * Differences are computed once, here. Later moves of the layer are not reflected until a
         * new PositionChanges is built.
         */
        public PositionChanges(PositionState state) {
            super(state);
            this.layerChanges = MarkerLayer.this.getBounds().changesFrom(state.layerState);
            GeoPosition position = MarkerLayer.this.getPosition();
            // Compares the current position object against the old snapshot. If setPosition
            // replaced the object in between, the comparison uses the new object.
            this.positionChanges = position.new PositionChanges(state.positionState);
        }

        /**
         * Check for changes.
         *
         * @return true if changes
         */
        @Override
        public final boolean hasChanged() {
            // Short-circuits: a zoom change alone answers true without consulting the viewport or
            // position changes.
            return super.hasChanged()
                    || this.layerChanges.hasChanged()
                    || this.positionChanges.hasChanged();
        }
    }

    @Override
    public final PositionState snapshot() {
        return new PositionState();
    }

    private PositionChanges createChanges(PositionState state) {
        return new PositionChanges(state);
    }
}

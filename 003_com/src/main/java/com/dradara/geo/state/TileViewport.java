/*
 * Pairs a zoom level from ZoomedGeo with a viewport size in pixels, each side at least 256. The
 * size can be captured in a snapshot, and changesFrom measures how far width and height moved
 * since that snapshot.
 */
package com.dradara.geo.state;

public final class TileViewport extends ZoomedGeo {
    private final double width;
    private final double height;

    private TileViewport(ZoomLevel zoom, double width, double height) {
        super(zoom);
        // Any smaller or negative size is raised to one tile, so a width of 200 is stored as 256.
        this.width = Math.max(width, 256);
        this.height = Math.max(height, 256);
    }

    public final double getWidth() {
        return width;
    }

    public final double getHeight() {
        return height;
    }

    public final class TileViewportState extends ZoomSnapshot {
        public final double width;
        public final double height;

        protected TileViewportState() {
            super();
            this.width = getWidth();
            this.height = getHeight();
        }
    }

    public final class TileViewportChanges extends ZoomChanges {
        public final double widthDelta;
        public final double heightDelta;

        protected TileViewportChanges(TileViewportState oldState) {
            super(oldState);
            TileViewportState newState = createState();
            // Deltas are current minus snapshot, so a viewport that grew from 256 to 512 gives
            // +256.
            this.widthDelta = newState.width - oldState.width;
            this.heightDelta = newState.height - oldState.height;
        }

        @Override
        public final boolean hasChanged() {
            return super.hasChanged() || widthDelta != 0 || heightDelta != 0;
        }
    }

    public final TileViewportState createState() {
        return new TileViewportState();
    }

    public TileViewportChanges changesFrom(TileViewportState before) {
        return new TileViewportChanges(before);
    }

    /**
     * Returns the snapshot that carries the size, so callers of the base snapshot get width and
     * height too.
     */
    @Override
    public final ZoomSnapshot snapshot() {
        return createState();
    }
}

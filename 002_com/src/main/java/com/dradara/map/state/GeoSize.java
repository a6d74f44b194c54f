package com.dradara.map.state;

import com.dradara.geo.state.ZoomLevel;
import com.dradara.geo.state.ZoomedGeo;

/**
 * Width and height in pixels at one zoom.
 */
public final class GeoSize extends ZoomedGeo {

    private final double width;
    private final double height;

    public GeoSize(ZoomLevel zoom, double width, double height) {
        super(zoom);
        this.width = width;
        this.height = height;
    }

    public final double getWidth() {
        return width;
    }

    public final double getHeight() {
        return height;
    }

    public final SizeState getState() {
        return new SizeState();
    }

    public final SizeChanges changesFrom(SizeState prev) {
        return new SizeChanges(prev);
    }

    public final class SizeState extends ZoomSnapshot {
        public final double width;
        public final double height;

        private SizeState() {
            super();
            this.width = getWidth();
            this.height = getHeight();
        }
    }

    public final class SizeChanges extends ZoomChanges {
        private final boolean sizeChanged;

        private SizeChanges(SizeState prev) {
            super(prev);
            this.sizeChanged = getWidth() != prev.width || getHeight() != prev.height;
        }

        @Override
        public final boolean hasChanged() {
            return super.hasChanged() || sizeChanged;
        }
    }
}

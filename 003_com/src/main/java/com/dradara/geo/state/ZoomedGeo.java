/*
 * Serves as the base for immutable geo values tagged with a zoom. It provides a snapshot that
 * records the zoom index and a change object that compares that index.
 */
package com.dradara.geo.state;

/**
 * Базовый класс для геообъектов с уровнем приближения
 */
public abstract class ZoomedGeo {


    private final ZoomLevel zoom;

    public ZoomedGeo(ZoomLevel zoom) {
        this.zoom = zoom;
    }

    public final ZoomLevel getZoom() {
        return zoom;
    }

    public class ZoomSnapshot {
        public final int index;

        protected ZoomSnapshot() {
            index = getZoom().getZoom();
        }
    }

    public class ZoomChanges {
        public final int delta;

        protected ZoomChanges(ZoomSnapshot prev) {
            // Calls the overridable snapshot(), so subclasses build their own snapshot type. For
            // example, current index 5 against previous 3 gives 2.
            delta = snapshot().index - prev.index;
        }

        public boolean hasChanged() {
            return delta != 0;
        }
    }

    public ZoomSnapshot snapshot() {
        return new ZoomSnapshot();
    }

    private ZoomChanges changesFrom(ZoomSnapshot prev) {
        return new ZoomChanges(prev);
    }

}

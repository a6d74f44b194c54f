/*
 * Holds together a zoom level, a marker-layer position snapshot and the changes measured against
 * it, and gives each instance a numeric id. All fields are set once in the constructor and only
 * read afterward.
 */
package com.dradara.desktop.layers;

import com.dradara.geo.state.ZoomLevel;

/**
 * Снимок состояния слоя маркеров с уникальным идентификатором.
 */
public final class MapChange {
    /**
     * Shared counter across all instances. Ids start at 1 and rise by one with each construction,
     * so a larger id marks a later change.
     */
    private static long nextId = 1;

    private final long id = nextId++;

    private final ZoomLevel zoom;
    private final MarkerLayer.PositionState state;
    private final MarkerLayer.PositionChanges changes;

    private MapChange(ZoomLevel zoom, MarkerLayer.PositionState state, MarkerLayer.PositionChanges changes) {
        this.zoom = zoom;
        this.state = state;
        this.changes = changes;
    }

    public final long getId() {
        return this.id;
    }

    public final ZoomLevel getZoom() {
        return this.zoom;
    }

    public final MarkerLayer.PositionState getState() {
        return this.state;
    }

    public final MarkerLayer.PositionChanges getChanges() {
        return this.changes;
    }

    /**
     * Reports whether the stored changes say anything moved, so it relies on changes being
     * non-null.
     */
    private boolean hasChanges() {
        return this.getChanges().hasChanged();
    }
}

/*
 * Stores one zoom level in an IntegerValue on the State base, always clamped to 8..19.
 * ZoomItemState fixes the level, and ZoomChanges records the difference between two snapshots. The
 * level is written to and read from JSON under "value".
 */
package com.dradara.geo.state;

import org.cydebex.core.state.IState;
import org.cydebex.core.state.IntegerValue;
import org.cydebex.core.state.State;
import org.json.JSONObject;

public final class ZoomState extends State {

    private final IntegerValue zoomValue;

    public ZoomState(int zoom) {
        zoomValue = new IntegerValue(this, clampZoom(zoom), 8);
    }

    public ZoomState() {
        // The default 0 is clamped, so a new ZoomState starts at zoom 8.
        this(0);
    }

    public final int getZoom() {
        return zoomValue.get();
    }

    public final void setZoom(Integer zoom) {
        // Every write goes through clampZoom, so 3 is stored as 8 and 25 as 19. Null counts as 0
        // and also becomes 8.
        zoomValue.set(clampZoom(zoom));
    }

    private void copyFrom(ZoomState zoom) {
        setZoom(zoom.getZoom());
    }

    public final long getTileCount() {
        // Returns 2 to the power of the zoom: 256 at zoom 8 and 524288 at zoom 19, both exact in a
        // long.
        return (long) Math.pow(2, getZoom());
    }

    public final class ZoomItemState extends ItemState {
        public final int zoom;

        protected ZoomItemState() {
            super();
            zoom = getZoom();
        }
    }

    public final class ZoomChanges extends ItemChanges {
        public final int zoomDelta;

        protected ZoomChanges(ZoomItemState oldZoom, ZoomItemState newZoom) {
            super(oldZoom, newZoom);
            // The delta is old minus new, so zooming in from 10 to 12 gives -2.
            this.zoomDelta = oldZoom.zoom - newZoom.zoom;
        }

        @Override
        public final boolean hasChanged() {
            return super.hasChanged() || zoomDelta != 0;
        }
    }

    @Override
    protected final ItemState initState() {
        return new ZoomItemState();
    }

    @Override
    protected final ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new ZoomChanges((ZoomItemState) oldState, (ZoomItemState) newState);
    }

    private ZoomItemState getItemState() {
        return (ZoomItemState) super.getState();
    }

    private ZoomChanges getItemChanges(ItemState oldState, ItemState newState) {
        return (ZoomChanges) super.getChanges(oldState, newState);
    }

    private static int clampZoom(Integer zoom) {
        if (zoom == null) zoom = 0;
        return Math.min(Math.max(zoom, 8), 19);
    }

    @Override
    public final ItemChanges getChanges(ItemState oldState, ItemState newState) {
        return ((ZoomChanges) super.getChanges(oldState, newState));
    }

    @Override
    public final State.ItemState getState() {
        return (ZoomItemState) super.getState();
    }

    public static final String VALUE_KEY = "value";

    @Override
    public final JSONObject toJSON() {
        JSONObject obj = super.toJSON();
        obj.put(VALUE_KEY, getZoom());
        return obj;
    }

    @Override
    public final void fromJSON(JSONObject obj) {
        super.fromJSON(obj);

        if (obj.has(VALUE_KEY)) {
            // Values from JSON are clamped by setZoom, and a missing key keeps the current zoom.
            setZoom(obj.getInt(VALUE_KEY));
        }
    }
}

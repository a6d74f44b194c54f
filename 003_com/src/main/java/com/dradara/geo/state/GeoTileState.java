/*
 * Extends a latitude/longitude point with a zoom level and derives from them the tile column and
 * row, plus pixel offsets for 256-pixel tiles. The tile values live in four cached fields that
 * updateTiles recomputes. The pixel getters and the TileState snapshot call updateTiles first,
 * while the tile-index getters only read the cached fields. State changes reported to
 * onStateChanged clear upToDate before the next read.
 */
package com.dradara.geo.state;

import com.dradara.geo.state2.LandPoint;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateChangeEvent;

public final class GeoTileState
        extends LandPoint
{
    private final ZoomState zoomState;

    private GeoTileState(double lat, double lon, int zoom)
    {
        super(lat, lon);
        zoomState = new ZoomState(zoom);
    }

    public final int getZoom()
    {
        return zoomState.getZoom();
    }

    private void setZoom(int zoom)
    {
        zoomState.setZoom(zoom);
    }

    private double tilePixelX;
    private long tileX;
    private double tilePixelY;
    private long tileY;

    // сбрасывается при изменении состояния; пока true, пересчёт тайлов пропускается
    private boolean upToDate;

    @Override
    protected final void onStateChanged(StateChangeEvent ev)
    {
        super.onStateChanged(ev);
        this.upToDate = false;
    }

    /**
     * Maps longitude -180..180 linearly onto 0..tileCount tiles. For example, longitude 0 with 4
     * tiles gives 2.0, so pixel 512 and tile 2. A result equal to tileCount, as for longitude 180,
     * has 1 subtracted, giving tile 3 and pixel 768.
     */
    private void updateX()
    {
        double longitude = getLon();
        double mapSize = zoomState.getTileCount();
        double res = ((longitude + 180) / 360) * mapSize;
        if (res < 0)
        {
            res = 0;
        }
        if (res >= mapSize)
        {
            res -= 1;
        }
        tilePixelX = res * 256;
        tileX = (int) Math.floor(res);
    }

    /**
     * Uses the Web Mercator row formula. Latitude 0 gives log(1) = 0, so the row is half of
     * tileCount, e.g. 2.0 with 4 tiles and pixel 512. Results below 0 become 0, and results at or
     * above tileCount become tileCount-1.
     */
    private void updateY()
    {
        double latitude = getLat();
        double mapSize = zoomState.getTileCount();
        double res = (1 - Math.log(Math.tan(Math.toRadians(latitude)) + 1 / Math.cos(Math.toRadians(latitude))) / Math.PI) / 2 * mapSize;
        if (res < 0)
        {
            res = 0;
        }
        if (res >= mapSize)
        {
            res = mapSize - 1;
        }
        tilePixelY = res * 256;
        tileY = (int) Math.floor(res);
    }

    /**
     * Repeats the updateX and updateY computations inline, in the same order. It returns early
     * only while upToDate is true.
     */
    private void updateTiles()
    {
        if (upToDate)
        {
            return;
        }

        {
            double longitude = getLon();
            double mapSize = zoomState.getTileCount();
            double res = ((longitude + 180) / 360) * mapSize;
            if (res < 0)
            {
                res = 0;
            }
            if (res >= mapSize)
            {
                res -= 1;
            }
            tilePixelX = res * 256;
            tileX = (int) Math.floor(res);
        }

        {
            double latitude = getLat();
            double mapSize = zoomState.getTileCount();
            double res = (1 - Math.log(Math.tan(Math.toRadians(latitude)) + 1 / Math.cos(Math.toRadians(latitude))) / Math.PI) / 2 * mapSize;
            if (res < 0)
            {
                res = 0;
            }
            if (res >= mapSize)
            {
                res = mapSize - 1;
            }
            tilePixelY = res * 256;
            tileY = (int) Math.floor(res);
        }
    }

    private double getTilePixelX()
    {
        updateTiles();
        return tilePixelX;
    }

    /**
     * Reads the cached column without calling updateTiles, so it reflects the last pixel getter
     * call or snapshot.
     */
    private long getTileX()
    {
        return tileX;
    }

    private double getTilePixelY()
    {
        updateTiles();
        return tilePixelY;
    }

    private long getTileY()
    {
        return tileY;
    }

    public final class TileState
            extends LandPoint.LandPointState
    {

        public final int zoom;
        public final double pixelX;
        public final double tileX;
        public final double pixelY;
        public final double tileY;

        /**
         * Records the zoom, refreshes the tile fields, then copies them. Qualified names are
         * needed where this class's tileX and tileY fields shadow the outer ones.
         */
        private TileState()
        {
            super();

            this.zoom = GeoTileState.this.getZoom();
            updateTiles();
            this.pixelX = tilePixelX;
            this.tileX = GeoTileState.this.tileX;
            this.pixelY = tilePixelY;
            this.tileY = GeoTileState.this.tileY;
        }
    }

    public final class TileChanges
            extends LandPoint.LandPointChanges
    {

        public final int zoomDelta;
        public final double pixelXDelta;
        public final double tileXDelta;
        public final double pixelYDelta;
        public final double tileYDelta;

        private TileChanges(TileState prev, TileState cur)
        {
            super(prev, cur);

            // Each delta is the previous value minus the current one. For example, zoom 3 before
            // and 5 now gives -2.
            this.zoomDelta = prev.zoom - cur.zoom;
            this.pixelXDelta = prev.pixelX - cur.pixelX;
            this.tileXDelta = prev.tileX - cur.tileX;
            this.pixelYDelta = prev.pixelY - cur.pixelY;
            this.tileYDelta = prev.tileY - cur.tileY;
        }

        @Override
        public final boolean hasChanged()
        {
            return super.hasChanged() || zoomDelta != 0;
        }
    }

    private TileState tileState()
    {
        return (TileState) super.currentState();
    }

    @Override
    protected final State.ItemState initState()
    {
        return new TileState();
    }

    @Override
    public final State.ItemState getState()
    {
        return (TileState) super.currentState();
    }
}

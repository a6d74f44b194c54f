/*
 * Serves raster tiles through OSMTileEntry objects kept in a size-bounded cache, and collects
 * tiles that have no image yet in a download queue for a downloader to take. getTile answers at
 * once with whatever the entry holds, and getTileBlocking polls it until an image appears or the
 * timeout passes. One lock guards the cache, the queue and the wait counter. init replaces the
 * process-wide instance and registers it with the SDK registry.
 */
package com.dradara.osm;

import com.dradara.sdk.osm.IOSMTileEntry;
import com.dradara.sdk.osm.IOSMTileSource;
import com.dradara.sdk.osm.OSMTile;
import com.dradara.sdk.osm.OSMTileSourceConfig;
import com.dradara.sdk.osm.OSMTileSourceRegistry;
import com.dradara.sdk.osm.OSMTileSourceStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements SDK's {@link IOSMTileSource} interface.
 *
 * <p>Initialize once at application start:</p>
 * <pre>{@code
 * OSMTileService.init(config);
 * }</pre>
 */
public final class OSMTileService implements IOSMTileSource {

    private static final Logger log = LoggerFactory.getLogger(OSMTileService.class);

    private static volatile OSMTileService instance;

    public static synchronized void init(OSMTileSourceConfig config) {
        instance = new OSMTileService(config);
        OSMTileSourceRegistry.set(instance);
    }

    public static IOSMTileSource instance() {
        if (instance == null) {
            throw new IllegalStateException(
                    "OSMTileService not initialized. Call OSMTileService.init(config) first."
            );
        }
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    private final OSMTileSourceConfig config;

    private final OSMTileEntryCache<OSMTileEntry> tileCache;
    private final OSMTileCache<IOSMTileEntry> downloadQueue;
    private final OSMTileSourceStatus status;

    private final Object lock = new Object();

    private final OSMTileEntry.TileErrorListener errorListener = new OSMTileEntry.TileErrorListener() {
        @Override
        public void onError(String url, String error) {
            status.setLastError(url, error);
        }
    };

    private OSMTileService(OSMTileSourceConfig config) {
        this.config = config;
        this.tileCache = new OSMTileEntryCache<>(config.getMaxCacheTiles());
        this.downloadQueue = new OSMTileCache<>(IOSMTileEntry[]::new);
        this.status = new OSMTileSourceStatus();
    }

    @Override
    public OSMTile getTile(int zoom, int x, int y) {
        String key = OSMTile.buildKey(zoom, x, y);

        OSMTileEntry tileEntry;
        synchronized (lock) {
            tileEntry = tileCache.get(key);
            if (tileEntry == null) {
                tileEntry = new OSMTileEntry(new OSMTile(zoom, x, y), config, errorListener);
                tileCache.put(key, tileEntry);
            }
            tileEntry.touch();

            // loadTile reads the disk file at most once per load delay, so a tile whose file has
            // just been written may still come back without an image for a short while.
            if (tileEntry.loadTile()) {
                return tileEntry.getTile();
            }

            // Errored tiles and tiles held by a downloader are not queued again.
            if (!tileEntry.isErrorDownload() && !tileEntry.isDownloading()) {
                // The wait counter grows only for keys not yet in the queue, so repeated requests
                // for one tile count once.
                if (!downloadQueue.hasEntry(key)) {
                    status.incCounterWait();
                }
                downloadQueue.putEntry(key, tileEntry);
            }
        }

        // Without an image the caller gets the bare tile and must ask again later.
        return tileEntry.getTile();
    }

    @Override
    public OSMTile getTileBlocking(int zoom, int x, int y, int timeoutMs) {
        OSMTile tile = getTile(zoom, x, y);
        if (tile.getImage() != null) {
            return tile;
        }

        // A negative timeout is clamped to zero, so only the first result is returned.
        long deadline = System.currentTimeMillis() + Math.max(0, timeoutMs);
        while (System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return tile;
            }
            tile = getTile(zoom, x, y);
            if (tile.getImage() != null) {
                return tile;
            }
        }

        return tile;
    }

    @Override
    public OSMTileSourceStatus getStatus() {
        return status;
    }

    @Override
    public OSMTileSourceConfig getConfig() {
        return config;
    }

    @Override
    public IOSMTileEntry[] takeForDownload() {
        synchronized (lock) {
            // Taken under the same lock as getTile, so queueing and handing over cannot
            // interleave.
            return downloadQueue.takeAll();
        }
    }

    @Override
    public int getQueueSize() {
        synchronized (lock) {
            return downloadQueue.size();
        }
    }
}

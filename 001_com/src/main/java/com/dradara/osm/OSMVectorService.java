/*
 * Serves vector tiles by type key, zoom and tile coordinates. Each request finds or creates an
 * entry in a size-bounded in-memory cache and tries the file cache; if that fails, it puts the
 * entry on a download queue, which a worker drains through takeForDownload. One lock guards the
 * layer specs, the entry cache and the queue. init creates a single static instance and also
 * publishes it to OSMVectorSourceRegistry, and instance throws until init has run.
 */
package com.dradara.osm;

import com.dradara.sdk.osm.IDownloadable;
import com.dradara.sdk.vector.IOSMVectorSource;
import com.dradara.sdk.vector.IVectorLayerSpec;
import com.dradara.sdk.vector.OSMVectorSourceConfig;
import com.dradara.sdk.vector.OSMVectorSourceRegistry;
import com.dradara.sdk.vector.OSMVectorSourceStatus;
import com.dradara.sdk.vector.OSMVectorTile;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * OSM vector service: in-memory tile cache, GeoJSON file cache per tile,
 * one Overpass client shared by all entries.
 *
 */
public final class OSMVectorService implements IOSMVectorSource {

    private static volatile OSMVectorService current;

    /**
     * Initializing the service and setting it as the default ({@link OSMVectorSourceRegistry}).
     */
    public static synchronized void init(OSMVectorSourceConfig config) {
        // Each init call replaces the previous instance with a fresh one, so earlier entries and
        // counters are not carried over; the place-boundary layer is registered every time.
        current = new OSMVectorService(config);
        current.register(new PlaceBoundaryLayerSpec());
        OSMVectorSourceRegistry.set(current);
    }

    /** Current instance. */
    public static IOSMVectorSource instance() {
        OSMVectorService s = current;
        if (s == null) {
            throw new IllegalStateException("OSMVectorService not initialized. Call OSMVectorService.init(config) first.");
        }
        return s;
    }

    public static boolean isInitialized() {
        return current != null;
    }

    private final OSMVectorSourceConfig config;
    private final OSMTileEntryCache<OSMVectorEntry> tileCache;
    private final OSMTileCache<IDownloadable> downloadQueue;
    private final OSMVectorSourceStatus status;

    private final OverpassClient overpass;

    /**
     * Insertion-ordered map from type key to spec; registering the same key again replaces the
     * earlier spec.
     */
    private final Map<String, IVectorLayerSpec> specs = new LinkedHashMap<>();
    private final Object lock = new Object();

    private final OSMVectorEntry.ErrorListener errorReporter = new OSMVectorEntry.ErrorListener() {
        @Override
        public void reportError(String url, String error) {
            status.setLastError(url, error);
        }
    };

    private OSMVectorService(OSMVectorSourceConfig config) {
        this.config = config;
        this.tileCache = new OSMTileEntryCache<>(config.getMaxCacheItems());
        this.downloadQueue = new OSMTileCache<>(IDownloadable[]::new);
        this.status = new OSMVectorSourceStatus();
        this.overpass = new OverpassClient(config);
    }

    @Override
    public void register(IVectorLayerSpec spec) {
        synchronized (lock) {
            specs.put(spec.typeKey(), spec);
        }
    }

    @Override
    public IVectorLayerSpec getSpec(String typeKey) {
        synchronized (lock) {
            return specs.get(typeKey);
        }
    }

    @Override
    public OSMVectorTile getFeatures(String typeKey, int zoom, int x, int y) {
        String key = OSMVectorTile.buildKey(typeKey, zoom, x, y);
        OSMVectorEntry entry;
        synchronized (lock) {
            entry = tileCache.get(key);
            if (entry == null) {
                IVectorLayerSpec spec = specs.get(typeKey);
                // The spec may be null for an unknown type key; the entry is still cached, but its
                // download returns false.
                entry = new OSMVectorEntry(new OSMVectorTile(typeKey, zoom, x, y), config, spec, overpass, errorReporter);
                tileCache.put(key, entry);
            }
            entry.touch();
            if (entry.ensureLoaded()) {
                return entry.getTile();
            }
            // Failed entries and entries a worker already holds are not queued again, so the
            // caller gets the tile back unloaded.
            if (entry.isErrorDownload() || entry.isQueued()) {
                return entry.getTile();
            }
            // The wait counter rises only for a key that is not already queued, so repeated
            // requests for the same tile count once; the worker lowers the counter as each entry
            // finishes.
            if (!downloadQueue.hasEntry(key)) {
                status.incCounterWait();
            }
            downloadQueue.putEntry(key, entry);
        }
        return entry.getTile();
    }

    @Override
    public OSMVectorTile getFeaturesBlocking(String typeKey, int zoom, int x, int y, int timeoutMs) {
        OSMVectorTile tile = getFeatures(typeKey, zoom, x, y);
        if (tile.isLoaded()) {
            return tile;
        }
        String key = OSMVectorTile.buildKey(typeKey, zoom, x, y);
        // A negative timeout is treated as zero, so the loop does not run and the unloaded tile
        // comes back at once.
        long deadline = System.currentTimeMillis() + Math.max(0, timeoutMs);
        while (System.currentTimeMillis() < deadline) {
            OSMVectorEntry entry;
            synchronized (lock) {
                entry = tileCache.get(key);
            }
            // The loop stops early when the entry has left the size-bounded cache, has loaded, or
            // has failed.
            if (entry == null || entry.isTileLoaded() || entry.isErrorDownload()) {
                break;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            // Requesting the tile again keeps the entry touched and retries the file read. It also
            // queues the entry again if a worker has released it without loading or failing it.
            tile = getFeatures(typeKey, zoom, x, y);
        }
        return tile;
    }

    @Override
    public OSMVectorSourceStatus getStatus() {
        return status;
    }

    @Override
    public OSMVectorSourceConfig getConfig() {
        return config;
    }

    @Override
    public IDownloadable[] takeForDownload() {
        synchronized (lock) {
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

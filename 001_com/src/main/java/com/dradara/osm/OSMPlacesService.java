/*
 * Serves place features per tile from OSMPlacesEntry objects held in a bounded cache, plus a
 * separate insertion-ordered map of entries waiting for download. getPlaces returns whatever is
 * cached at once and queues the tile while types are still pending. A downloader drains the queue
 * through takeForDownload, and getPlacesBlocking polls getPlaces until the types arrive or time
 * runs out. One lock guards the cache, the queue and the wait counter.
 */
package com.dradara.osm;

import com.dradara.sdk.osm.IDownloadable;
import com.dradara.sdk.vector.IOSMPlaceSource;
import com.dradara.sdk.vector.OSMFeature;
import com.dradara.sdk.vector.OSMPlaceSourceRegistry;
import com.dradara.sdk.vector.OSMVectorSourceConfig;
import com.dradara.sdk.vector.OSMVectorSourceStatus;
import com.dradara.sdk.vector.OSMVectorTile;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cydebex.core.state.SimpleCache;

/**
 * {@link IOSMPlaceSource} implementation. Mirrors the tile source's cache-miss / background-download
 * model: a {@code getPlaces(requestedTypes)} call serves locally cached features immediately,
 * records uncached types as pending, and enqueues the tile for a single batched Overpass download
 * when there is something missing.
 *
 * <p>Initialize once at application start:</p>
 * <pre>{@code
 * OSMPlacesService.init(config);
 * IOSMPlaceSource source = OSMPlacesService.instance();
 * }</pre>
 */
public final class OSMPlacesService implements IOSMPlaceSource {

    private static volatile OSMPlacesService instance;

    /**
     * Each call builds a fresh service with an empty cache and queue, replaces the previous
     * instance and registers the new one.
     */
    public static synchronized void init(OSMVectorSourceConfig config) {
        instance = new OSMPlacesService(config);
        OSMPlaceSourceRegistry.set(instance);
    }

    public static IOSMPlaceSource instance() {
        if (instance == null) {
            throw new IllegalStateException(
                    "OSMPlacesService not initialized. Call OSMPlacesService.init(config) first."
            );
        }
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    private final OSMVectorSourceConfig config;

    private final SimpleCache<OSMPlacesEntry> cache;
    private final LinkedHashMap<String, OSMPlacesEntry> entries = new LinkedHashMap<>();
    private final OSMVectorSourceStatus status;
    private final OverpassClient overpassClient;

    private final Object lock = new Object();

    /**
     * Entries report Overpass failures here, so the status keeps the most recent failing URL and
     * message.
     */
    private final OSMPlacesEntry.PlacesErrorListener errorListener = new OSMPlacesEntry.PlacesErrorListener() {
        @Override
        public void onError(String url, String error) {
            status.setLastError(url, error);
        }
    };

    private OSMPlacesService(OSMVectorSourceConfig config) {
        this.config = config;
        this.cache = new SimpleCache<>(config.getMaxCacheItems());
        this.status = new OSMVectorSourceStatus();
        this.overpassClient = new OverpassClient(config);
    }

    @Override
    public OSMVectorTile getPlaces(int zoom, int tileX, int tileY, Set<String> types) {
        String key = zoom + "_" + tileX + "_" + tileY;

        List<OSMFeature> features;

        synchronized (lock) {
            OSMPlacesEntry entry = cache.get(key);
            if (entry == null) {
                entry = new OSMPlacesEntry(zoom, tileX, tileY, config, overpassClient, errorListener);
                cache.set(key, entry);
            }
            entry.touch();

            // loadFeatures also takes the entry's monitor, so a running download cannot publish
            // types halfway through this read.
            features = entry.loadFeatures(types);

            // A tile is queued only while types are missing, attempts remain and the entry's
            // downloading flag is clear.
            if (entry.hasPendingTypes() && !entry.isErrorDownload() && !entry.isDownloading()) {

                if (!entries.containsKey(key)) {
                    // The wait counter rises only for tiles not already queued, so repeated
                    // requests for one tile count once.
                    status.incCounterWait();
                }

                // re-insert so the most recently requested tile moves to the end of the queue
                entries.remove(key);
                entries.put(key, entry);
            }
        }

        OSMVectorTile tile = new OSMVectorTile("places", zoom, tileX, tileY);
        tile.setFeatures(features);
        return tile;
    }

    @Override
    public OSMVectorTile getPlacesBlocking(int zoom, int tileX, int tileY, Set<String> types, int timeoutMs) {
        OSMVectorTile tile = getPlaces(zoom, tileX, tileY, types);

        String key = zoom + "_" + tileX + "_" + tileY;
        // A negative timeout is clamped to zero, so the loop is skipped and the first result
        // returns at once.
        long deadline = System.currentTimeMillis() + Math.max(0, timeoutMs);

        while (System.currentTimeMillis() < deadline) {
            // stop once nothing requested is still pending
            OSMPlacesEntry entry;
            synchronized (lock) {
                entry = cache.get(key);
            }
            // Stops early when the entry has been evicted, nothing is pending, or attempts are
            // exhausted.
            if (entry == null || !entry.hasPendingTypes() || entry.isErrorDownload()) {
                return tile;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return tile;
            }

            // Calling getPlaces again picks up types written since the last call, and re-queues
            // the tile if they are still missing.
            tile = getPlaces(zoom, tileX, tileY, types);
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
            IDownloadable[] list = new OSMPlacesEntry[entries.size()];
            // Fills the array from the end, so the most recently requested tile comes first: a
            // queue of A, B, C is returned as C, B, A.
            int i = list.length - 1;
            for (Map.Entry<String, OSMPlacesEntry> el : entries.entrySet()) {
                list[i--] = el.getValue();
            }
            // Clearing under the lock hands every queued entry to exactly one caller.
            entries.clear();
            return list;
        }
    }

    @Override
    public int getQueueSize() {
        synchronized (lock) {
            return entries.size();
        }
    }
}

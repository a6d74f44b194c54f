/*
 * Caches OSM place nodes for one map tile, split by place type, both in memory and in per-type
 * GeoJSON files. loadFeatures serves from memory first, then from disk, and marks types found in
 * neither as pending. download snapshots the pending set, sends it as one Overpass query, writes
 * one file per type and moves each type from pending into memory. Both maps are guarded by the
 * entry's own monitor, while the network call runs outside it.
 */
package com.dradara.osm;

import com.dradara.sdk.data.LandBounds;
import com.dradara.sdk.osm.IDownloadable;
import com.dradara.sdk.vector.OSMDataTypes;
import com.dradara.sdk.vector.OSMFeature;
import com.dradara.sdk.vector.OSMVectorSourceConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cydebex.geo.GeoUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-tile cache entry for {@link OSMPlacesService}.
 *
 * <p>A tile can carry several single-type GeoJSON cache files
 * ({@code {z}/{x}/{y}.{type}.geojson}). Feature types are requested and downloaded on demand:
 * {@link #loadFeatures(Set)} serves whatever types are already cached and records the rest as
 * pending; {@link #download()} fetches all pending types in a single Overpass request.
 * An entry only reaches the download queue while some requested type is still missing.</p>
 */
public class OSMPlacesEntry implements IDownloadable {

    private static final Logger log = LoggerFactory.getLogger(OSMPlacesEntry.class);

    private final int zoom;
    private final int tileX;
    private final int tileY;
    private final String key;

    private final OSMVectorSourceConfig config;
    private final OverpassClient overpassClient;
    private final PlacesErrorListener errorListener;

    /**
     * In-memory features per already-loaded type. Guarded by {@code this};
     * populated by {@link #loadFeatures(Set)} and by {@link #download()}.
     */
    private final Map<String, List<OSMFeature>> featuresByType = new HashMap<>();

    /** Types requested by callers but not yet available on disk. Guarded by {@code this}. */
    private final Set<String> pendingTypes = new LinkedHashSet<>();

    private long lastDownloadTime = 0;
    private long attempts = 0;

    private long lastAccessTime = System.currentTimeMillis();
    private volatile boolean downloading;

    OSMPlacesEntry(int zoom, int tileX, int tileY, OSMVectorSourceConfig config,
                   OverpassClient overpassClient, PlacesErrorListener errorListener) {
        this.zoom = zoom;
        this.tileX = tileX;
        this.tileY = tileY;
        // Same z_x_y form as the service's cache key: zoom 12, x 2200, y 1343 gives 12_2200_1343.
        this.key = zoom + "_" + tileX + "_" + tileY;
        this.config = config;
        this.overpassClient = overpassClient;
        this.errorListener = errorListener;
    }

    @Override
    public String getKey() {
        return key;
    }

    void touch() {
        lastAccessTime = System.currentTimeMillis();
    }

    long getLastAccessTime() {
        return lastAccessTime;
    }

    /**
     * True once the last touch is older than the configured getting delay.
     */
    boolean isStale() {
        return System.currentTimeMillis() - lastAccessTime > config.getGettingDelayMs();
    }

    boolean isDownloading() {
        return downloading;
    }

    void setDownloading(boolean value) {
        this.downloading = value;
    }

    @Override
    public boolean isErrorDownload() {
        // attempts is raised before each download, so with a maximum of 2 this becomes true after
        // the third attempt, and loadFeatures stops adding pending types.
        return attempts > config.getMaxAttempts();
    }

    @Override
    public boolean isWaitNeedToDownload() {
        if (lastDownloadTime == 0) {
            return false;
        }
        // Never waits before the first attempt. After that it waits until the download delay has
        // passed since the last attempt.
        return config.getDownloadDelayMs() > (System.currentTimeMillis() - lastDownloadTime);
    }

    @Override
    public void updateLastDownloadTime() {
        attempts++;
        lastDownloadTime = System.currentTimeMillis();
    }

    private File cacheFile(String type) {
        return new File(config.getCacheRoot(),
                zoom + File.separator + tileX + File.separator + tileY + "." + OSMDataTypes.placeFileType(type) + ".geojson");
    }

    /**
     * Returns the features of the requested types that are already loaded (or cached on disk).
     * Types missing everywhere are recorded as pending, unless this tile has exhausted its
     * download attempts.
     */
    synchronized List<OSMFeature> loadFeatures(Set<String> types) {
        List<OSMFeature> result = new ArrayList<>();
        for (String type : types) {
            List<OSMFeature> loaded = featuresByType.get(type);
            // A type already in memory is served without touching disk, even when its list is
            // empty.
            if (loaded != null) {
                result.addAll(loaded);
                continue;
            }
            File file = cacheFile(type);
            if (file.exists()) {
                // A file that cannot be read yields an empty list, and that list is kept in
                // memory, so the type counts as loaded and is not downloaded again.
                loaded = readCachedFeatures(file);
                featuresByType.put(type, loaded);
                pendingTypes.remove(type);
                result.addAll(loaded);
            } else if (!isErrorDownload()) {
                pendingTypes.add(type);
            }
        }
        return result;
    }

    /** True when at least one requested type still needs to be downloaded. */
    synchronized boolean hasPendingTypes() {
        return !pendingTypes.isEmpty();
    }

    @Override
    public boolean download() {
        Set<String> types;
        synchronized (this) {
            // Copies the pending set under the lock so the network call runs unlocked and callers
            // of loadFeatures are not blocked meanwhile. Types added during the download wait for
            // the next one.
            types = new LinkedHashSet<>(pendingTypes);
        }
        // Nothing pending counts as success, so the downloader drops the entry and counts it as
        // complete.
        if (types.isEmpty()) {
            return true;
        }

        long startTime = System.currentTimeMillis();
        return downloadTypes(types, startTime);
    }

    private boolean downloadTypes(Set<String> types, long startTime) {
        double[] b = GeoUtils.tileBounds(zoom, tileX, tileY);
        LandBounds bounds = new LandBounds(b[0], b[1], b[2], b[3]);
        // The bbox is built as latMin,lonMin,latMax,lonMax, which is the south,west,north,east
        // order Overpass expects.
        String bbox = bounds.latMin() + "," + bounds.lonMin() + "," + bounds.latMax() + "," + bounds.lonMax();

        StringBuilder query = new StringBuilder("[out:json][timeout:25];(");
        for (String type : types) {
            query.append("node[\"place\"=\"").append(type).append("\"](").append(bbox).append(");");
        }
        // For types city and town the query reads
        // [out:json][timeout:25];(node["place"="city"](bbox);node["place"="town"](bbox););out
        // body; which is one union over all pending types.
        query.append(");out body;");

        String queryStr = query.toString();
        log.info("OSM places start download: {} | query: {}", config.getOverpassUrl(), queryStr);

        try {
            String json = overpassClient.postQuery(queryStr);

            List<OSMFeature> features = parseNodes(json);

            // All type files of a tile sit in the same directory, so creating the parent of the
            // first file is enough.
            File any = cacheFile(types.iterator().next());
            if (any.getParentFile() != null) {
                any.getParentFile().mkdirs();
            }

            int written = 0;
            for (String type : types) {
                List<OSMFeature> typeFeatures = new ArrayList<>();
                for (OSMFeature f : features) {
                    if (type.equals(f.getSubtype())) {
                        typeFeatures.add(f);
                    }
                }
                // A file is written even for a type with no matches, so that type is cached as
                // empty and never becomes pending again.
                Files.writeString(cacheFile(type).toPath(), OSMFeatureGeoJson.toGeoJson(typeFeatures), StandardCharsets.UTF_8);
                written += typeFeatures.size();

                // Each type is published as soon as its file is written. If a later write fails,
                // earlier types stay cached and only the rest stay pending for the retry.
                synchronized (this) {
                    featuresByType.put(type, typeFeatures);
                    pendingTypes.remove(type);
                }
            }

            long duration = System.currentTimeMillis() - startTime;
            log.info("OSM places downloaded ({} ms, {} objects, types {}): {}", duration, written, types, key);
            return true;
        } catch (OverpassRateLimitException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            log.error("OSM places download error ({}): {}", key, e.getMessage());
            if (errorListener != null) {
                errorListener.onError(config.getOverpassUrl(), e.getMessage());
            }
            // A false result while attempts remain keeps the entry at the head of the downloader's
            // batch for a later retry.
            return false;
        }
    }

    private static List<OSMFeature> readCachedFeatures(File file) {
        try {
            String json = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            return OSMFeatureGeoJson.fromGeoJson(json);
        } catch (IOException | RuntimeException e) {
            log.error("Places read error ({}): {}", file, e.toString());
            return new ArrayList<>();
        }
    }

    private static List<OSMFeature> parseNodes(String json) {
        List<OSMFeature> result = new ArrayList<>();
        // Malformed JSON throws from here, and downloadTypes handles it as a failed download.
        JSONObject root = new JSONObject(json);
        JSONArray elements = root.optJSONArray("elements");
        if (elements == null) {
            return result;
        }
        for (int i = 0; i < elements.length(); i++) {
            JSONObject el = elements.getJSONObject(i);
            // Only nodes with both coordinates become features. Ids get an n prefix, and name and
            // place stay null when tags are missing.
            if (!"node".equals(el.optString("type"))) {
                continue;
            }
            double lat = el.optDouble("lat", Double.NaN);
            double lon = el.optDouble("lon", Double.NaN);
            if (Double.isNaN(lat) || Double.isNaN(lon)) {
                continue;
            }
            JSONObject tags = el.optJSONObject("tags");
            String name = tags != null ? tags.optString("name", null) : null;
            String place = tags != null ? tags.optString("place", null) : null;
            result.add(OSMFeature.point("n" + el.optLong("id"), name, place, lon, lat));
        }
        return result;
    }

    /** Notified when an Overpass request fails, to surface the error on the source status. */
    interface PlacesErrorListener {
        void onError(String url, String message);
    }
}

/*
 * Holds one vector tile's state and fills its features from a GeoJSON file in the cache folder, or
 * by sending the layer's Overpass query for the tile's bounds. The service calls touch and
 * ensureLoaded on each request, and these read the file at most once per load delay. The download
 * worker calls updateLastDownloadTime and then download, which writes the file and fills the tile.
 * The attempt count and last download time decide when the worker must wait and when the entry
 * counts as failed, and the queued flag marks an entry that a worker holds.
 */
package com.dradara.osm;

import com.dradara.sdk.data.LandBounds;
import com.dradara.sdk.vector.IOSMVectorEntry;
import com.dradara.sdk.vector.IVectorLayerSpec;
import com.dradara.sdk.vector.OSMFeature;
import com.dradara.sdk.vector.OSMVectorSourceConfig;
import com.dradara.sdk.vector.OSMVectorTile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.cydebex.geo.GeoUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory entry of one tile: lazily loads GeoJSON from file cache or downloads one bbox from Overpass.
 *
 */
public class OSMVectorEntry implements IOSMVectorEntry {

	private static final Logger log = LoggerFactory.getLogger(OSMVectorEntry.class);

	/**
	 * The service implements this to record the Overpass URL and the error message as the status's
	 * last error.
	 */
	interface ErrorListener {
		void reportError(String url, String error);
	}

	private final OSMVectorTile tile;
	private final OSMVectorSourceConfig config;
	private final IVectorLayerSpec layerSpec;
	private final OverpassClient overpass;
	private final ErrorListener errorListener;

	private long lastLoadAttemptMs;
	private long lastAccessMs = System.currentTimeMillis();
	private long lastDownloadMs = 0;
	private long attemptCount = 0;

	/** Set while a download worker holds this entry. */
	private volatile boolean queued;

	OSMVectorEntry(
			OSMVectorTile tile,
			OSMVectorSourceConfig config,
			IVectorLayerSpec layerSpec,
			OverpassClient overpass,
			ErrorListener errorListener) {
		this.tile = tile;
		this.config = config;
		this.layerSpec = layerSpec;
		this.overpass = overpass;
		this.errorListener = errorListener;
		// The timestamp is set one millisecond further back than the load delay, so the first
		// ensureLoaded call is not throttled.
		this.lastLoadAttemptMs = System.currentTimeMillis() - config.getLoadDelayMs() - 1;
	}

	@Override
	public OSMVectorTile getTile() {
		return tile;
	}

	@Override
	public String getKey() {
		return tile.getKey();
	}

	@Override
	public boolean isErrorDownload() {
		// Each updateLastDownloadTime raises the count, so with maxAttempts 3 the entry turns
		// failed after the fourth attempt; the worker then drops it and counts it as an error.
		return attemptCount > config.getMaxAttempts();
	}

	@Override
	public boolean isWaitNeedToDownload() {
		// Before any attempt there is nothing to wait for. After one, with a 5000 ms download
		// delay, the worker holds the entry until 5000 ms have passed since that attempt.
		if (lastDownloadMs == 0) {
			return false;
		}
		return config.getDownloadDelayMs() > (System.currentTimeMillis() - lastDownloadMs);
	}

	@Override
	public void updateLastDownloadTime() {
		attemptCount++;
		lastDownloadMs = System.currentTimeMillis();
	}

	long getLastAccessMs() {
		return lastAccessMs;
	}

	void touch() {
		lastAccessMs = System.currentTimeMillis();
	}

	boolean isAccessExpired() {
		return (System.currentTimeMillis() - lastAccessMs) > config.getGettingDelayMs();
	}

	boolean isTileLoaded() {
		return tile.isLoaded();
	}

	boolean isQueued() {
		return queued;
	}

	void setQueued(boolean queued) {
		this.queued = queued;
	}

	boolean isLoadThrottled() {
		return (System.currentTimeMillis() - lastLoadAttemptMs) < config.getLoadDelayMs();
	}

	/**
	 * For cache root R, zoom 12, x 2345, y 1234 and type key place-boundary, the path is
	 * R/12/2345/1234.place-boundary.geojson.
	 */
	File cacheFile() {
		return new File(config.getCacheRoot(), tile.getZoom() + File.separator
				+ tile.getX() + File.separator + tile.getY() + "." + tile.getTypeKey() + ".geojson");
	}

	/**
	 * Loads the tile from the file cache, at most once per load delay; never downloads.
	 *
	 */
	boolean ensureLoaded() {
		if (isTileLoaded()) {
			return true;
		}
		if (isLoadThrottled()) {
			return false;
		}
		lastLoadAttemptMs = System.currentTimeMillis();
		return readFromCache();
	}

	private boolean readFromCache() {
		File file = cacheFile();
		if (!file.exists()) {
			return false;
		}
		try {
			String json = Files.readString(file.toPath(), StandardCharsets.UTF_8);
			List<OSMFeature> features = OSMFeatureGeoJson.fromGeoJson(json);
			tile.setFeatures(features);
		} catch (IOException | RuntimeException e) {
			// an unreadable cache file counts as not loaded.
			log.error("Vector read error ({}): {}", file, e.toString());
			return false;
		}
		// Success depends on the tile reporting itself loaded after setFeatures.
		return isTileLoaded();
	}

	@Override
	public boolean download() {
		long start = System.currentTimeMillis();
		boolean success = fetchToCache();
		long elapsed = System.currentTimeMillis() - start;
		if (success) {
			int count = tile.getFeatures() != null ? tile.getFeatures().size() : 0;
			log.info("OSM vector [{}] downloaded ({} ms, {} objects): {} -> {}",
					tile.getTypeKey(), elapsed, count, tile.getKey(), cacheFile());
		} else {
			log.info("OSM vector [{}] not downloaded ({} ms): {}", tile.getTypeKey(), elapsed, tile.getKey());
		}
		return success;
	}

	private boolean fetchToCache() {
		File cacheFile = cacheFile();
		// An existing file counts as downloaded without being read; a later ensureLoaded picks up
		// its features.
		if (cacheFile.exists() || isTileLoaded()) {
			return true;
		}
		// The spec is null when the type key was never registered with the service, and such an
		// entry cannot be fetched.
		if (layerSpec == null) {
			return false;
		}
		File parentDir = cacheFile.getParentFile();
		if (parentDir != null) {
			// mkdirs may return false when another thread created the folder first, so check that it exists.
			parentDir.mkdirs();
			if (!parentDir.exists()) {
				return false;
			}
		}
		double[] tileBounds = GeoUtils.tileBounds(tile.getZoom(), tile.getX(), tile.getY());
		LandBounds bounds = new LandBounds(tileBounds[0], tileBounds[1], tileBounds[2], tileBounds[3]);
		try {
			String overpassQl = layerSpec.buildQuery(bounds, tile.getZoom());
			log.info("OSM vector [{}] start download: {} | query: {}",
					tile.getTypeKey(), config.getOverpassUrl(), overpassQl);
			String response = overpass.postQuery(overpassQl);
			List<OSMFeature> features = layerSpec.parse(response);
			String geoJson = OSMFeatureGeoJson.toGeoJson(features);
			// The file is written before the features are set, so a failed write leaves the tile
			// unloaded and is reported as an error.
			Files.writeString(cacheFile.toPath(), geoJson, StandardCharsets.UTF_8);
			tile.setFeatures(features);
			return true;
		} catch (OverpassRateLimitException ex) {
			// a rate limit is not a download error: let it reach the worker.
			throw ex;
		} catch (IOException | RuntimeException e) {
			log.error("OSM vector download error ({}): {}", tile.getKey(), e.getMessage());
			if (errorListener != null) {
				errorListener.reportError(config.getOverpassUrl(), e.getMessage());
			}
			return false;
		}
	}
}

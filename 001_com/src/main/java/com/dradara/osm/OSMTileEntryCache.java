package com.dradara.osm;

import org.cydebex.core.state.SimpleCache;

/**
 * Thin wrapper around {@link SimpleCache} for tile entries.
 *
 */
class OSMTileEntryCache {

	private final SimpleCache<OSMTileEntry> cache;

	/**
	 * Holds at most maxItems entries.
	 */
	OSMTileEntryCache(int maxItems) {
		this.cache = new SimpleCache<>(maxItems);
	}

	OSMTileEntry get(String key) {
		return cache.get(key);
	}

	void put(String key, OSMTileEntry entry) {
		cache.set(key, entry);
	}
}

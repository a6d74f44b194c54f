package com.dradara.osm;

import org.cydebex.core.state.SimpleCache;

/**
 * Thin wrapper around {@link SimpleCache} for tile and vector entries.
 *
 */
class OSMTileEntryCache<T> {

	private final SimpleCache<T> cache;

	/**
	 * Holds at most maxItems entries.
	 */
	OSMTileEntryCache(int maxItems) {
		this.cache = new SimpleCache<>(maxItems);
	}

	T get(String key) {
		return cache.get(key);
	}

	void put(String key, T entry) {
		cache.set(key, entry);
	}
}

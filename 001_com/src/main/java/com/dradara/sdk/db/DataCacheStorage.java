/*
 * Stores key-value results in a LinkedHashMap kept in access order, so get moves an entry to the
 * newest end, and each put that takes the count past the capacity drops the least recently used
 * entry.
 */
package com.dradara.sdk.db;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LRU cache storage for data manager results.
 */
public class DataCacheStorage {

    private final int capacity;
    private final LinkedHashMap<String, Object> entries;

    public DataCacheStorage(int capacity) {
        this.capacity = capacity;
        // With capacity 2: put a, put b, get a, put c evicts b. has() uses containsKey, which does
        // not refresh an entry's place. A capacity of 0 keeps nothing.
        this.entries = new LinkedHashMap<>(capacity, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
                return size() > capacity;
            }
        };
    }

    public Object get(String key) {
        return entries.get(key);
    }

    public void put(String key, Object value) {
        entries.put(key, value);
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    public void clear() {
        entries.clear();
    }

    public int size() {
        return entries.size();
    }

    public int capacity() {
        return capacity;
    }
}

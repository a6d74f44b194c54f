package com.dradara.osm;

import java.util.LinkedHashMap;
import java.util.function.IntFunction;

/**
 * Download queue of tile or vector entries by key; the most recently put entry is taken first.
 */
class OSMTileCache<T> {

    /**
     * Insertion order is the queue order; takeAll reads it back reversed.
     */
    private final LinkedHashMap<String, T> entries = new LinkedHashMap<>();
    private final IntFunction<T[]> newArray;

    OSMTileCache(IntFunction<T[]> newArray) {
        this.newArray = newArray;
    }

    boolean hasEntry(String key) {
        return entries.containsKey(key);
    }

    void putEntry(String key, T entry) {
        // re-insert so a repeated request moves the entry to the end of the queue
        entries.remove(key);
        entries.put(key, entry);
    }

    /** Empties the queue, returning its entries newest first. */
    T[] takeAll() {
        // The factory is needed because a generic T[] cannot be created directly.
        T[] list = newArray.apply(entries.size());
        // Filling from the end reverses insertion order, so the last put entry lands at index 0.
        int i = list.length;
        for (T e : entries.values()) {
            list[--i] = e;
        }
        entries.clear();
        return list;
    }

    int size() {
        return entries.size();
    }
}

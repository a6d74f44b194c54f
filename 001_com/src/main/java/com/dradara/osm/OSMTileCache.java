package com.dradara.osm;

import com.dradara.sdk.osm.IOSMTileEntry;

import java.util.LinkedHashMap;

/**
 * Download queue of tile entries by key; the most recently put entry is taken first.
 */
class OSMTileCache {

    private final LinkedHashMap<String, IOSMTileEntry> entries = new LinkedHashMap<>();

    boolean hasEntry(String key) {
        return entries.containsKey(key);
    }

    void putEntry(String key, IOSMTileEntry entry) {
        // re-insert so a repeated request moves the entry to the end of the queue
        entries.remove(key);
        entries.put(key, entry);
    }

    /** Empties the queue, returning its entries newest first. */
    IOSMTileEntry[] takeAll() {
        IOSMTileEntry[] list = new IOSMTileEntry[entries.size()];
        int i = list.length;
        for (IOSMTileEntry e : entries.values()) {
            list[--i] = e;
        }
        entries.clear();
        return list;
    }

    int size() {
        return entries.size();
    }
}

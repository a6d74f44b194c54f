package com.dradara.osm;

import com.dradara.sdk.osm.IDownloadable;

import java.util.LinkedHashMap;

/**
 * Download queue of vector entries by key; the most recently put entry is taken first.
 */
class OSMVectorMapCache {

    private final LinkedHashMap<String, IDownloadable> entries = new LinkedHashMap<>();

    boolean hasEntry(String key) {
        return entries.containsKey(key);
    }

    void putEntry(String key, IDownloadable entry) {
        // re-insert so a repeated request moves the entry to the end of the queue
        entries.remove(key);
        entries.put(key, entry);
    }

    /** Empties the queue, returning its entries newest first. */
    IDownloadable[] takeAll() {
        IDownloadable[] list = new IDownloadable[entries.size()];
        int i = list.length;
        for (IDownloadable e : entries.values()) {
            list[--i] = e;
        }
        entries.clear();
        return list;
    }

    int size() {
        return entries.size();
    }
}

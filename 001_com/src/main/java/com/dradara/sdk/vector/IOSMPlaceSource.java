/*
 * Adds place-tile lookups filtered by type keys, a blocking variant bounded by timeoutMs, and a
 * queue size to the download-queue contract.
 */
package com.dradara.sdk.vector;

import java.util.Set;

/**
 * Источник тайлов с OSM-объектами населённых пунктов.
 */
public interface IOSMPlaceSource extends IDownloadQueueSource {

    OSMVectorTile getPlaces(int zoom, int x, int y, Set<String> typeKeys);

    OSMVectorTile getPlacesBlocking(int zoom, int x, int y, Set<String> typeKeys, int timeoutMs);

    int getQueueSize();
}

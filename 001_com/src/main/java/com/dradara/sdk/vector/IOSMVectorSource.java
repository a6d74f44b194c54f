package com.dradara.sdk.vector;

/**
 * API of a generic OSM vector source.
 * Each tile type is registered via {@link IVectorLayerSpec}.
 */
public interface IOSMVectorSource extends IDownloadQueueSource {

    /**
     * Registers the spec for a layer type.
     */
    void register(IVectorLayerSpec spec);

    IVectorLayerSpec getSpec(String typeKey);

    OSMVectorTile getFeatures(String typeKey, int zoom, int x, int y);

    /**
     * Blocking form of getFeatures, bounded by timeoutMs.
     */
    OSMVectorTile getFeaturesBlocking(String typeKey, int zoom, int x, int y, int timeoutMs);

    int getQueueSize();
}

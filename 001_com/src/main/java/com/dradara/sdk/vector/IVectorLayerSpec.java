package com.dradara.sdk.vector;

import com.dradara.sdk.data.LandBounds;

import java.util.List;

/**
 * Descriptor for one OSM vector layer.
 *
 * {@link #buildQuery} builds the query for a tile and {@link #parse}
 * turns the response into {@link OSMFeature}s.
 */
public interface IVectorLayerSpec {

    String typeKey();

    /**
     * Builds the query for one tile area at the given zoom.
     */
    String buildQuery(LandBounds bounds, int zoom);

    List<OSMFeature> parse(String raw);

    /**
     * The zoom range this layer supports.
     */
    int minZoom();

    int maxZoom();

    OSMGeometryType geometry();
}

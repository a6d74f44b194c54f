/*
 * A tile of one feature type at a given zoom, x and y, identified by a string key and filled in
 * later with its features; loaded tracks whether a feature list has been set.
 */
package com.dradara.sdk.vector;

import java.util.List;

public class OSMVectorTile {

    private final String typeKey;
    private final int zoom;
    private final int x;
    private final int y;
    private final String key;

    private List<OSMFeature> features;
    private boolean loaded;

    public OSMVectorTile(String typeKey, int zoom, int x, int y) {
        this.typeKey = typeKey;
        this.zoom = zoom;
        this.x = x;
        this.y = y;
        this.key = buildKey(typeKey, zoom, x, y);
    }

    public String getTypeKey() {
        return typeKey;
    }

    public int getZoom() {
        return zoom;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public String getKey() {
        return key;
    }

    public List<OSMFeature> getFeatures() {
        return features;
    }

    public void setFeatures(List<OSMFeature> features) {
        this.features = features;
        // Loaded follows the argument: an empty list counts as loaded, while setFeatures(null)
        // resets the tile to not loaded.
        this.loaded = features != null;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public static String buildKey(String typeKey, int zoom, int x, int y) {
        // Joins the four parts with underscores, so ("city", 12, 2345, 1234) gives
        // "city_12_2345_1234".
        return typeKey + "_" + zoom + "_" + x + "_" + y;
    }

    @Override
    public String toString() {
        return String.format(
                "OSMVectorTile[type=%s,zoom=%s,x=%s,y=%s]",
                typeKey, zoom, x, y
        );
    }
}

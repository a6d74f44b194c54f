/*
 * Identifies one map tile by zoom, x and y. It has a string key built from those three values and
 * a mutable image that stays null until set.
 */
package com.dradara.sdk.osm;

import java.awt.image.BufferedImage;

/**
 * Тайл с картой OpenStreetMap
 */
public class OSMTile {
    private final int zoom;

    private final int x;
    private final int y;

    private final String key;
    private BufferedImage image;

    public OSMTile(int zoom, int x, int y) {
        this.zoom = zoom;
        this.x = x;
        this.y = y;
        this.key = buildKey(zoom, x, y);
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

    public BufferedImage getImage() {
        return image;
    }

    public void setImage(BufferedImage image) {
        this.image = image;
    }

    /**
     * Joins the three numbers with underscores, e.g. zoom 3, x 5, y 2 gives "3_5_2". Tiles with
     * equal coordinates always get equal keys.
     */
    public static String buildKey(int zoom, int x, int y) {
        return "" + zoom + "_" + x + "_" + y;
    }

    @Override
    public String toString() {
        return String.format("OSMTile[zoom=%s,x=%s,y=%s]", getZoom(), getX(), getY());
    }
}

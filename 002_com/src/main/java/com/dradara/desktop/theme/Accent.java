/*
 * Immutable description of one accent: its id, the label key for its displayed name, its
 * stylesheet path and its colour string. The fields are set once and only read.
 */
package com.dradara.desktop.theme;

/**
 * A selectable accent colour with its stylesheet.
 */
public final class Accent {
    private final String id;
    private final String labelKey;
    private final String cssPath;
    private final String color;

    public Accent(String id, String labelKey, String cssPath, String color) {
        this.id = id;
        this.labelKey = labelKey;
        this.cssPath = cssPath;
        this.color = color;
    }

    public String getId() { return id; }
    public String getLabelKey() { return labelKey; }
    public String getCssPath() { return cssPath; }
    public String getColor() { return color; }
}

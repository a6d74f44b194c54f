/*
 * Three font-size buckets, each pairing a stable string id used in saved settings with a scale
 * factor and the classpath stylesheet that ThemeManager appends last in its stack.
 */
package com.dradara.desktop.theme;

/** Font size preference: 3 buckets that map to a root font-size scale. */
public enum FontChoice {
    COMPACT ("compact", 0.9, "/css/skins/font-compact.css"),
    DEFAULT ("default", 1.0, "/css/skins/font-default.css"),
    COMFORT ("comfort", 1.1, "/css/skins/font-comfort.css");

    private final String id;
    private final double scale;
    private final String cssPath;

    FontChoice(String id, double scale, String cssPath) {
        this.id = id;
        this.scale = scale;
        this.cssPath = cssPath;
    }

    public String getId()      { return id; }
    public double getScale()   { return scale; }
    public String getCssPath() { return cssPath; }

    /**
     * Matches ids exactly and case-sensitively; any unknown id, including null (equals(null) is
     * false), yields DEFAULT instead of throwing.
     */
    public static FontChoice fromId(String id) {
        for (FontChoice c : values()) if (c.id.equals(id)) return c;
        return DEFAULT;
    }
}

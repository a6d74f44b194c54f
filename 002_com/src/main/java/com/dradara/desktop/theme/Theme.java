/*
 * Immutable description of one colour theme: its id, label key, light or dark mode, stylesheet
 * path, the id of its default accent and a background colour string. The accent is held by id, not
 * as an Accent object, so it has to be looked up by that id.
 */
package com.dradara.desktop.theme;

/**
 * A selectable colour theme: its stylesheet, light or dark mode, default accent and background
 * colour (for previews).
 */
public final class Theme {
    private final String id;
    private final String labelKey;
    private final ThemeMode mode;
    private final String cssPath;
    private final String accentId;
    private final String backgroundColor;

    public Theme(String id, String labelKey, ThemeMode mode, String cssPath, String accentId, String backgroundColor) {
        this.id = id;
        this.labelKey = labelKey;
        this.mode = mode;
        this.cssPath = cssPath;
        this.accentId = accentId;
        this.backgroundColor = backgroundColor;
    }

    public String getId() { return id; }
    public String getLabelKey() { return labelKey; }
    public ThemeMode getMode() { return mode; }
    public String getCssPath() { return cssPath; }
    public String getAccentId() { return accentId; }
    public String getBackgroundColor() { return backgroundColor; }
}

/*
 * Slider for map zoom, limited to 8..19 with a default of 14, and created with
 * setSkinnable(false).
 */
package com.dradara.sdk.properties;

public class GeoZoomProperty extends IntegerSliderProperty {

    private static final String NAME = "geoZoom";
    private static final String KEY = "Plugin.Property." + NAME;

    private static final String TITLE_KEY = KEY + ".title";

    public GeoZoomProperty() {
        setRange(8, 19);
        setSkinnable(false);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Integer getDefault() {
        // Fixed at 14 by this override, whatever setDefault stored.
        return 14;
    }

    @Override
    public String getTitle() {
        return localized(TITLE_KEY);
    }
}

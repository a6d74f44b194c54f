/*
 * Slider holding a transparency percentage limited to 0 through 100 and defaulting to 0, which
 * means opaque. TransparentColorProperty in this package converts this percentage to an alpha
 * value.
 */
package com.dradara.sdk.properties;

/**
 * Transparency from 0 (opaque) to 100 (transparent)
 */
public class TransparencyProperty extends IntegerSliderProperty {
    private static final String NAME = "transparency";
    private static final String KEY = "Plugin.Property.transparency";
    private static final String TITLE_KEY = KEY + ".title";

    public TransparencyProperty() {
        setRange(0, 100);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Integer getDefault() {
        return 0;
    }

    @Override
    public String getTitle() {
        return localized(TITLE_KEY);
    }
}

/*
 * Integer spinner for a thickness limited to 0 through 50, with a default of 1; the int
 * constructor sets the range first and then the given value.
 */
package com.dradara.sdk.properties;

public class ThicknessProperty extends IntegerSpinnerProperty {
    private static final String NAME = "thickness";
    private static final String KEY = "Plugin.Property.thickness";
    private static final String TITLE_KEY = KEY + ".title";

    public ThicknessProperty() {
        setRange(0, 50);
    }

    public ThicknessProperty(int value) {
        setRange(0, 50);
        set(Integer.valueOf(value));
    }

    @Override
    public Integer getDefault() {
        return 1;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getTitle() {
        return localized(TITLE_KEY);
    }
}

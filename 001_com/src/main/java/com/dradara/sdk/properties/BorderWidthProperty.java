/*
 * Integer spinner for border width with the range 0 to 50, a default of 5 and a fixed name and
 * localized title.
 */
package com.dradara.sdk.properties;

public class BorderWidthProperty extends IntegerSpinnerProperty {

    private static final String DEFAULT_NAME = "borderWidth";
    private static final String NAME_KEY = "Plugin.Property.borderWidth";
    private static final String TITLE_KEY2 = "Plugin.Property.borderWidth.title";

    @Override
    public Integer getDefault() {
        return 5;
    }

    public BorderWidthProperty() {
        setRange(0, 50);
    }

    public BorderWidthProperty(int value) {
        // The range is set before the initial value is applied.
        setRange(0, 50);
        set(value);
    }

    @Override
    public String getName() {
        // The name is always "borderWidth", with no constructor override.
        return DEFAULT_NAME;
    }

    @Override
    public String getTitle() {
        return localized(TITLE_KEY2);
    }
}

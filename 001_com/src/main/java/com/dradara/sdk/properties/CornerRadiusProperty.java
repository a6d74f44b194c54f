/*
 * Integer spinner for corner radius with the range 0 to 500, a default of 0 and a fixed name and
 * localized title.
 */
package com.dradara.sdk.properties;

public class CornerRadiusProperty extends IntegerSpinnerProperty {

    private static final String DEFAULT_NAME = "cornerRadius";

    private static final String NAME_KEY = "Plugin.Property.cornerRadius";
    private static final String TITLE_KEY3 = "Plugin.Property.cornerRadius.title";

    @Override
    public Integer getDefault() {
        return 0;
    }

    public CornerRadiusProperty() {
        setRange(0, 500);
    }

    public CornerRadiusProperty(int value) {
        // The range is set before the initial value is applied.
        setRange(0, 500);
        set(value);
    }

    @Override
    public String getName() {
        // The name is always "cornerRadius".
        return DEFAULT_NAME;
    }

    @Override
    public String getTitle() {
        return localized(TITLE_KEY3);
    }
}

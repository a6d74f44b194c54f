/*
 * Integer property named "width". The constructor limits its value to 1..50 through setRange, the
 * default is 5, and the title comes from a localization key.
 */
package com.dradara.sdk.properties;

public class WidthProperty extends IntegerProperty {
    private static final String titleKey = "Plugin.Property.width.title";
    private static final String propertyName = "width";
    private static final String nameKey = "Plugin.Property.width";

    public WidthProperty() {
        setRange(1, 50);
    }

    @Override
    public Integer getDefault() {
        return 5;
    }

    @Override
    public String getName() {
        return propertyName;
    }

    @Override
    public String getTitle() {
        return localized(titleKey);
    }
}

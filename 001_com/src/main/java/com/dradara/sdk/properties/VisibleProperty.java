/*
 * Boolean property for visibility that starts out visible: the constructor sets both the default
 * and the current value to true, and the title is localized.
 */
package com.dradara.sdk.properties;

public class VisibleProperty extends BooleanProperty {
    private static final String NAME = "visible";
    private static final String KEY = "Plugin.Property.visible";
    private static final String TITLE_KEY = KEY + ".title";

    public VisibleProperty() {
        setDefault(Boolean.valueOf(true));
        set(Boolean.valueOf(true));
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

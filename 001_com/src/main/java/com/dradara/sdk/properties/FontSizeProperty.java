/*
 * Integer spinner for font size, named size under the font localization key, limited to 1..999
 * with a default of 48.
 */
package com.dradara.sdk.properties;

import org.cydebex.core.state.IntegerState;

public class FontSizeProperty extends IntegerSpinnerProperty {

    private static final String NAME = "size";
    private static final String KEY = FontProperty.FONT_KEY_DEF + "." + NAME;

    private static final String TITLE_KEY = KEY + ".title";
    private static final int DEFAULT_SIZE = 48;

    public FontSizeProperty() {
        setRange(1, 999);
        setDefault(DEFAULT_SIZE);
    }

    /**
     * FontProperty uses this constructor to bind size to its FontState's size sub-state. The range
     * and default are applied here as well, so sets on the shared state are clamped.
     */
    public FontSizeProperty(IntegerState liveState) {
        super(liveState);
        setRange(1, 999);
        setDefault(DEFAULT_SIZE);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Integer getDefault() {
        // Fixed at 48 by this override, whatever setDefault stored.
        return DEFAULT_SIZE;
    }

    @Override
    public String getTitle() {
        return localized(TITLE_KEY);
    }
}

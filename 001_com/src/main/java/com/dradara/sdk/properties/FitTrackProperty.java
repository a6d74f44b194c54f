/*
 * Boolean property named fitTrack that starts as false and reads its title from the localized key
 * Plugin.Property.fitTrack.title.
 */
package com.dradara.sdk.properties;

public class FitTrackProperty extends BooleanProperty {

    private static final String NAME = "fitTrack";
    private static final String KEY = "Plugin.Property." + NAME;

    private static final String TITLE_KEY = KEY + ".title";

    public FitTrackProperty() {
        setDefault(false);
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

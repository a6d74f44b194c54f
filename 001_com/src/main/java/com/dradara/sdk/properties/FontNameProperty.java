/*
 * String property for the font family, named name under the font localization key, with "Dialog"
 * as its default. The liveState constructor lets FontProperty bind it to its FontState's name
 * sub-state. The getDefault override fixes the default at "Dialog".
 */
package com.dradara.sdk.properties;

import org.cydebex.core.state.StringState;

public class FontNameProperty extends StringProperty {

    private static final String NAME = "name";
    private static final String KEY = FontProperty.FONT_KEY_DEF + "." + NAME;

    private static final String TITLE_KEY = KEY + ".title";

    public FontNameProperty() {
        super("Dialog");
    }

    public FontNameProperty(StringState liveState) {
        super(liveState);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDefault() {
        return "Dialog";
    }

    @Override
    public String getTitle() {
        return localized(TITLE_KEY);
    }
}

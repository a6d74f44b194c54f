/*
 * Enum array property over FontState.Style with PLAIN as its default. It gives each style a
 * localized title and maps the current style to a java.awt.Font style constant, which
 * FontProperty's context uses.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.state.FontState;

import java.awt.Font;

public class FontStyleProperty extends EnumArrayProperty<FontState.Style> {
    private static final String NAME = "style";
    private static final String KEY = FontProperty.FONT_KEY_DEF + "." + NAME;

    private static final String TITLE_KEY = KEY + ".title";
    private static final String PLAIN_KEY = KEY + ".plain";
    private static final String BOLD_KEY = KEY + ".bold";
    private static final String ITALIC_KEY = KEY + ".italic";

    public FontStyleProperty() {
        super(FontState.Style.class);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getTitle() {
        return localized(TITLE_KEY);
    }

    @Override
    public FontState.Style getDefault() {
        return FontState.Style.PLAIN;
    }

    @Override
    protected String[] defineTitles() {
        // Uses values() order, so the titles stay index-aligned with the items from
        // getEnumConstants, which share that order.
        FontState.Style[] styles = FontState.Style.values();
        String[] titles = new String[styles.length];
        for (int i = 0; i < styles.length; i++) {
            // The switch expression has no default branch, so adding a Style constant needs a case
            // here and in awtStyle or compilation fails.
            titles[i] = switch (styles[i]) {
                case PLAIN -> localized(PLAIN_KEY);
                case BOLD -> localized(BOLD_KEY);
                case ITALIC -> localized(ITALIC_KEY);
            };
        }
        return titles;
    }

    public int awtStyle() {
        // If get() returns null, the switch throws NullPointerException. Otherwise each style maps
        // to its matching Font constant, for example ITALIC to Font.ITALIC.
        FontState.Style s = get();
        return switch (s) {
            case PLAIN -> Font.PLAIN;
            case BOLD -> Font.BOLD;
            case ITALIC -> Font.ITALIC;
        };
    }
}

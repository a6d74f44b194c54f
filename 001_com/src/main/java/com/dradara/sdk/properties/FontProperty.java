/*
 * Groups three child properties (family, style and size) over one shared FontState. The name and
 * size properties are built on the FontState's sub-states, so setting them writes the live state.
 * The style property keeps its own value and pushes changes into the live state through an
 * onChanged override. JSON passes straight through the live state, and fromJSON then copies the
 * style back so both stay in step. skin temporarily applies a java.awt.Font, captures the live
 * state's JSON in a transfer, then restores the previous values.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.IndicatorSkinTransfer;
import com.dradara.sdk.state.FontState;

import java.awt.Font;

import org.cydebex.core.state.State;
import org.json.JSONObject;

/**
 * Font property: family + style + size, backed by a live {@link FontState}.
 * {@code createContext()} returns a {@link FontContext} with the resolved values.
 * Export: {@link #toJSON(boolean)}. Import: {@link #fromJSON(JSONObject)}.
 */
public class FontProperty extends CompositeProperty<FontState.FontStateState> {

    private static final String NAME = "font";

    public static final String FONT_KEY_DEF = "Plugin.Property.font";
    private static final String TITLE_KEY = FONT_KEY_DEF + ".title";

    private final String customName;
    private final String customTitle;

    /**
     * The one state shared by the name and size children, and updated from the style child.
     */
    private final FontState liveState = new FontState();

    private final FontNameProperty fontName;
    private final FontStyleProperty fontStyle;
    private final FontSizeProperty size;

    public FontProperty() {
        // Goes through the two-string constructor, which supplies the default size of 48.
        this("font", null);
    }

    public FontProperty(String customName, String customTitle, int size) {
        this.customName = customName;
        this.customTitle = customTitle;

        fontName = new FontNameProperty(liveState.getNameState());
        this.size = new FontSizeProperty(liveState.getSizeState());
        // set applies FontSizeProperty's 1..999 clamp, so a size of 0 becomes 1 and 1500 becomes
        // 999.
        this.size.set(size);

        // Style has no live sub-state. This override forwards each new value that is a
        // FontState.Style into liveState and ignores anything else, such as null.
        fontStyle = new FontStyleProperty() {
            @Override
            protected void onChanged(Object was, Object changed) {
                if (changed instanceof FontState.Style s) {
                    liveState.setStyle(s);
                }
            }
        };
    }

    public FontProperty(String customName, String customTitle) {
        this(customName, customTitle, 48);
    }

    public FontProperty(int size) {
        this("font", null, size);
    }

    @Override
    public String getName() {
        // A null custom name falls back to "font".
        return customName == null ? NAME : customName;
    }

    @Override
    public String getTitle() {
        // A custom title takes precedence over the localized one.
        return customTitle != null ? customTitle : localized(TITLE_KEY);
    }

    @Override
    public Property[] defineChildren() {
        return new Property[]{fontName, fontStyle, size};
    }

    @Override
    public State getLiveStateRaw() {
        return liveState;
    }

    @Override
    public void bindFromLive() {
        // Binds a snapshot of the whole font state first, then runs the superclass's binding.
        bindSnapshot(liveState.getState());
        super.bindFromLive();
    }

    /**
     * Direct access to the live font state.
     */
    public FontState getLiveState() {
        return liveState;
    }

    @Override
    public JSONObject toJSON(boolean defaultAsNull) {
        // defaultAsNull is ignored: the output is whatever the live FontState serializes.
        return liveState.toJSON();
    }

    @Override
    public void fromJSON(JSONObject json) {
        // A null object leaves the font unchanged.
        if (json == null) return;
        liveState.fromJSON(json);
        // Needed because the style property does not read the live state; without it, getFontStyle
        // and the AWT style in contexts would keep the old style.
        fontStyle.set(liveState.getStyle());
    }

    public FontNameProperty getFontName() {
        return fontName;
    }

    public FontStyleProperty getFontStyle() {
        return fontStyle;
    }

    public FontSizeProperty getSize() {
        return size;
    }

    /**
     * Resolved font values: name, AWT style int, integer size.
     */
    public class FontContext extends Context {
        public final String name;
        /**
         * Holds a java.awt.Font constant from awtStyle, such as Font.BOLD for BOLD.
         */
        public final Integer style;
        public final Integer size;

        protected FontContext() {
            super();
            this.name = FontProperty.this.fontName.get();
            this.style = FontProperty.this.fontStyle.awtStyle();
            this.size = FontProperty.this.size.get();
        }

        public Font toFont(double fontMultiplier) {
            // Scales the stored size and truncates toward zero. For size 48, a multiplier of 1.5
            // gives 72, and 0.33 gives 15 (from 15.84).
            return new Font(name, style, (int) (size.intValue() * fontMultiplier));
        }

        public Font toFont() {
            return new Font(name, style, size);
        }
    }

    @Override
    public FontContext createContext() {
        return new FontContext();
    }

    public IndicatorSkinTransfer skin(Font font) {
        // The current values are saved so that the property ends as it started once the transfer
        // is built.
        String wasName = fontName.get();
        FontState.Style wasStyle = fontStyle.get();
        Integer wasSize = size.get();

        fontName.set(font.getFamily());
        fontStyle.set(FontState.Style.convert(font.getStyle()));
        // Goes through the 1..999 clamp, so a 1200-point font is captured as 999.
        size.set(font.getSize());

        // Captures the live state's JSON while the passed font's values are applied.
        IndicatorSkinTransfer transfer = new IndicatorSkinTransfer(this, getLiveStateRaw().toJSON());

        // Restores the saved values; between the sets above and this point, the property reflected
        // the passed font.
        fontName.set(wasName);
        fontStyle.set(wasStyle);
        size.set(wasSize);
        return transfer;
    }
}

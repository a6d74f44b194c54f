/*
 * Stores one of nine text alignments as an ordinal in an IntegerState and uses it to place a
 * string inside a box. Both get and the drawing context map the stored integer back to the enum,
 * falling back to CENTER_LEFT when it is null or out of range. set fires a change with the old and
 * new value. createContext snapshots the alignment into a TextAlignContext, whose drawText
 * computes a baseline position from FontMetrics, and skin builds a transfer for another alignment
 * without keeping it.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.IndicatorSkinTransfer;

import java.awt.FontMetrics;
import java.awt.Graphics2D;

import org.cydebex.core.state.IntegerState;
import org.cydebex.core.state.State;

public class TextAlignProperty extends Property<IntegerState.IntegerItemState> implements IProperty {

    private static final String NAME = "textAlign";
    private static final String KEY = "Plugin.Property.textAlign";
    private static final String TITLE_KEY = KEY + ".title";

    /**
     * Constant order matters, because the ordinal is what gets stored; reordering changes the
     * meaning of saved values.
     */
    public enum TextAlign {
        TOP_LEFT,
        TOP_CENTER,
        TOP_RIGHT,
        CENTER_LEFT,
        CENTER,
        CENTER_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_CENTER,
        BOTTOM_RIGHT,
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getTitle() {
        return localized(TITLE_KEY);
    }

    private final IntegerState alignState = new IntegerState();

    public TextAlignProperty() {
        // A new property starts at CENTER, while an invalid stored index reads back as
        // CENTER_LEFT.
        alignState.set(TextAlign.CENTER.ordinal());
    }

    public TextAlignProperty(TextAlign align) {
        alignState.set(align.ordinal());
    }

    public TextAlign get() {
        Integer index = alignState.get();
        if (index == null || index < 0 || index >= TextAlign.values().length) {
            return TextAlign.CENTER_LEFT;
        }
        return TextAlign.values()[index];
    }

    public void set(TextAlign align) {
        TextAlign old = get();
        alignState.set(align.ordinal());
        fireChanged(old, get());
    }

    @Override
    public State getLiveStateRaw() {
        return alignState;
    }

    @Override
    public void bindFromLive() {
        bindSnapshot(alignState.getState());
    }

    public class TextAlignContext extends Context {

        public final TextAlign value;

        protected TextAlignContext() {
            super();
            Integer index = alignState.get();
            if (index == null || index < 0 || index >= TextAlign.values().length) {
                value = TextAlign.CENTER_LEFT;
                return;
            }
            value = TextAlign.values()[index];
        }

        public void drawText(Graphics2D g, String text, int width, int height) {
            drawText(g, text, width, height, 0);
        }

        public void drawText(Graphics2D g, String text, int width, int height, int margin) {
            FontMetrics fm = g.getFontMetrics();

            // horizontal
            int textWidth = fm.stringWidth(text);
            // Example: width 200 and text 50 pixels wide, centered, give x = (200 - 50) / 2 = 75;
            // right aligned with margin 4 gives 200 - 50 - 4 = 146.
            int x = switch (value) {
                case TOP_LEFT, CENTER_LEFT, BOTTOM_LEFT -> margin;
                case TOP_CENTER, CENTER, BOTTOM_CENTER -> (width - textWidth) / 2;
                case TOP_RIGHT, CENTER_RIGHT, BOTTOM_RIGHT -> width - textWidth - margin;
            };

            // vertical
            // descent = bottom part below baseline (p, y, g)
            // ascent  = top part above the baseline (uppercase letters and digits)
            int textHeight = fm.getHeight();
            // drawString expects the baseline, so each case adds the ascent or subtracts the
            // descent. Example: height 40, font height 16 and ascent 12 give a centered baseline
            // of (40 - 16) / 2 + 12 = 24.
            int y = switch (value) {
                case TOP_LEFT, TOP_CENTER, TOP_RIGHT ->
                        margin + fm.getAscent();
                case CENTER_LEFT, CENTER, CENTER_RIGHT ->
                        (height - textHeight) / 2 + fm.getAscent();
                case BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT ->
                        height - fm.getDescent() - margin;
            };

            g.drawString(text, x, y);
        }
    }

    @Override
    public TextAlignContext createContext() {
        return new TextAlignContext();
    }

    public IndicatorSkinTransfer skin(TextAlign align) {
        TextAlign backup = get();
        set(align);
        IndicatorSkinTransfer transfer = new IndicatorSkinTransfer(this, getLiveStateRaw().toJSON());
        set(backup);
        return transfer;
    }
}

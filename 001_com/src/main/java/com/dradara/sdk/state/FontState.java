/*
 * Describes a font as a container of three child states: family name, style id and point size. It
 * saves them to JSON and turns them into java.awt Font objects. Setters write into the child
 * states. getState snapshots all three into a FontStateState, which builds a Font for a given
 * scale and caches it. FontChanges reports per-child differences between two snapshots. Styles are
 * stored as integer ids and read back through Style.convert, so any unknown id reads back as
 * PLAIN.
 */
package com.dradara.sdk.state;

import java.awt.Font;

import org.cydebex.core.state.IntegerState;
import org.cydebex.core.state.Scale;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.StringState;
import org.json.JSONObject;

/**
 * Расширение {@link Font} c поддержкой сохранения/загрузки состояния.
 */
public class FontState extends StateContainer {

    public static final String KEY_NAME = "name";
    public static final String KEY_STYLE = "style";
    public static final String KEY_SIZE = "size";

    /**
     * Child states that hold the family name, the style id and the point size. They are registered
     * with this container in the constructor.
     */
    private final StringState nameState;
    private final IntegerState styleState;
    private final IntegerState sizeState;

    /**
     * The ids 0, 1 and 2 equal java.awt.Font's PLAIN, BOLD and ITALIC constants. toFont passes the
     * stored id straight to the Font constructor.
     */
    public enum Style {

        PLAIN(0, "plain"),

        BOLD(1, "bold"),

        ITALIC(2, "italic");

        private final int id;
        private final String key;

        /**
         * Lists the styles in declaration order.
         */
        public static final Style[] _LIST = new Style[]{
                PLAIN, BOLD, ITALIC
        };

        Style(int id, String key) {
            this.id = id;
            this.key = key;
        }

        public int getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        /**
         * Maps only the ids 0, 1 and 2. Any other id falls back to PLAIN, so 3 (bold plus italic
         * in AWT) reads as PLAIN.
         */
        public static Style convert(int styleId) {
            switch (styleId) {
                case 0:
                    return Style.PLAIN;
                case 1:
                    return Style.BOLD;
                case 2:
                    return Style.ITALIC;
            }
            return Style.PLAIN;
        }

    }

    public FontState(String name, Style style, int size) {
        super();
        // Each child starts with "Dialog", PLAIN or 48 as both its value and its default, before
        // the constructor arguments are applied.
        nameState = new StringState("Dialog", "Dialog");
        styleState = new IntegerState(Style.PLAIN.getId(), Style.PLAIN.getId());
        sizeState = new IntegerState(48, 48);

        addChildState(nameState, styleState, sizeState);

        // The arguments go through the setters after the children are registered, so the size
        // clamp also applies to the constructor's size.
        setName(name);
        setStyle(style);
        setSize(size);
    }

    public FontState() {
        this("Dialog", Style.PLAIN, 48);
    }

    public FontState(int size) {
        this("Dialog", Style.PLAIN, size);
    }

    public void setName(String val) {
        nameState.set(val);
    }

    public String getName() {
        return nameState.get();
    }


    public void setStyle(Style style) {
        // The style must not be null, because its id is read directly.
        styleState.set(style.getId());
    }

    public void setStyle(int styleId) {
        setStyle(Style.convert(styleId));
    }

    public Style getStyle() {
        return Style.convert(styleState.get());
    }


    public void setSize(int val) {
        // Sizes below 1 are raised to 1, so 0 or -5 become 1. There is no upper bound.
        val = Math.max(val, 1);
        sizeState.set(val);
    }

    public int getSize() {
        return sizeState.get();
    }

    public StringState getNameState() {
        return nameState;
    }

    public IntegerState getStyleState() {
        return styleState;
    }

    public IntegerState getSizeState() {
        return sizeState;
    }

    /**
     * Состояние {@link FontState} для {@link FontState#getState()}
     */
    public class FontStateState extends ContainerState {

        /**
         * Child snapshots taken when this container snapshot is built.
         */
        public final StringState.StringStateState name;
        public final IntegerState.IntegerItemState style;
        public final IntegerState.IntegerItemState size;

        /**
         * The last built Font and the scale it was built for. toFont reuses them while the
         * requested scale stays the same.
         */
        private Font font;
        private Double cachedScale;

        protected FontStateState() {
            super();
            name = nameState.getState();
            style = styleState.getState();
            size = sizeState.getState();
        }

        public Font toFont(double scale) {
            if (font == null || cachedScale == null || !cachedScale.equals(scale)) {
                // The size is multiplied by the scale and truncated. Size 48 at scale 1.5 gives
                // 72, and at scale 0.3 gives 14 (14.4 truncated).
                font = new Font(name.value, style.value, (int) ((double) size.value * scale));
                cachedScale = scale;
            }
            return font;
        }

        public Font toFont(Scale.ScaleState scale) {
            return toFont(scale.value);
        }

        public Font toFont() {
            return toFont(1d);
        }
    }

    /**
     * Отличия состояния {@link FontState}.
     */
    public class FontChanges extends ContainerChanges {

        public final StringState.StringStateChanges name;
        public final IntegerState.IntegerItemChanges style;
        public final IntegerState.IntegerItemChanges size;

        /**
         * Each child computes its own changes from the matching child snapshots of the two
         * container snapshots.
         */
        protected FontChanges(FontStateState state, FontStateState oldState) {
            super(state, oldState);
            name = nameState.getChanges(state.name, oldState.name);
            style = styleState.getChanges(state.style, oldState.style);
            size = sizeState.getChanges(state.size, oldState.size);
        }
    }

    @Override
    protected ItemState initState() {
        return new FontStateState();
    }

    @Override
    public FontStateState getState() {
        return (FontStateState) super.getState();
    }

    @Override
    protected ItemChanges initChanges(ItemState state, ItemState oldState) {
        return new FontChanges((FontStateState) state, (FontStateState) oldState);
    }

    @Override
    public FontChanges getChanges(ItemState oldState, ItemState actualState) {
        return (FontChanges) super.getChanges(oldState, actualState);
    }

    @Override
    public FontChanges getChanges(ItemState oldState) {
        return (FontChanges) super.getChanges(oldState);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        json.put(KEY_NAME, getName());
        // The style is written as its integer id. fromJSON turns it back through Style.convert.
        json.put(KEY_STYLE, getStyle().getId());
        json.put(KEY_SIZE, getSize());
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);

        // Each key is optional, and a missing key keeps the current value. Loaded values pass
        // through the setters, so the size clamp and the style fallback apply.
        if (json.has(KEY_NAME)) {
            setName(json.getString(KEY_NAME));
        }
        if (json.has(KEY_STYLE)) {
            setStyle(json.getInt(KEY_STYLE));
        }
        if (json.has(KEY_SIZE)) {
            setSize(json.getInt(KEY_SIZE));
        }

    }

    @Override
    public String toString() {
        return String.format("Font@" + hashCode() + "[nm=%s,stl=%s,sz=]", getName(), getStyle(), getSize());
    }
}

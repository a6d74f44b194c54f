/*
 * Holds one java.awt Color as a State and converts it to JavaFX colors, web hex strings and JSON.
 * All reads and writes go through a ColorValue owned by this state. getState takes a snapshot of
 * the current color, and getChanges compares two snapshots and flags a change when their colors
 * differ. toJSON and fromJSON add separate 0–255 red, green, blue and alpha fields to what the
 * base State stores.
 */
package com.dradara.sdk.state;

import java.awt.Color;
import java.util.Objects;

import org.cydebex.core.state.State;
import org.json.JSONObject;

/**
 * Цвет {@link Color} c поддержкой сохранения/загрузки состояния.
 */
public class ColorState extends State {

    /**
     * JSON field names for the four 0–255 channels that toJSON writes and fromJSON reads.
     */
    public static final String KEY_R = "r";
    public static final String KEY_G = "g";
    public static final String KEY_B = "b";
    public static final String KEY_A = "a";

    private final ColorValue colorValue;

    public ColorState(Color value) {
        super();
        // The value holder is created with white as both value and default, and only then receives
        // the constructor argument.
        colorValue = new ColorValue(this, Color.WHITE, Color.WHITE);
        colorValue.set(value);
    }

    public Color get() {
        return colorValue.get();
    }

    /**
     * AWT alpha runs 0..255 while JavaFX opacity runs 0..1, so alpha is divided by 255.0. For
     * example, alpha 128 gives about 0.502.
     */
    public javafx.scene.paint.Color getFXColor() {
        Color color = get();
        return javafx.scene.paint.Color
                .rgb(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() / 255.0d);
    }

    /**
     * Produces two uppercase hex digits per channel and drops alpha. For example, (255,128,0)
     * gives "#FF8000".
     */
    public String getWebColor() {
        Color color = get();
        return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }

    public void set(Color color) {
        colorValue.set(color);
    }

    /**
     * JavaFX channels are doubles in 0..1. Casting them to float selects the AWT constructor that
     * also takes 0..1 values, so opacity 0.5 becomes alpha 128.
     */
    public void set(javafx.scene.paint.Color color) {
        set(new Color((float) color.getRed(), (float) color.getGreen(), (float) color.getBlue(), (float) color.getOpacity()));
    }

    /**
     * Состояние {@link ColorState} для {@link ColorState#getState()}
     */
    public class ColorStateState extends ItemState {

        /**
         * Captured from the live color when the snapshot is built, so later set calls leave this
         * snapshot unchanged.
         */
        public final Color value;

        protected ColorStateState() {
            super();
            value = ColorState.this.get();
        }

        @Override
        public String toString() {
            return String.format("ColorState[%s]", value);
        }
    }

    /**
     * Отличия состояния {@link ColorState}.
     */
    public class ColorStateChanges extends ItemChanges {

        public final boolean value;

        protected ColorStateChanges(ColorStateState state, ColorStateState oldState) {
            super(state, oldState);
            // True when the two snapshot colors differ in any channel, alpha included.
            value = !Objects.equals(state.value, oldState.value);
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || value;
        }
    }

    @Override
    protected ItemState initState() {
        return new ColorStateState();
    }

    @Override
    public ColorStateState getState() {
        return (ColorStateState) super.getState();
    }

    @Override
    protected ItemChanges initChanges(ItemState state, ItemState oldState) {
        return new ColorStateChanges((ColorStateState) state, (ColorStateState) oldState);
    }

    @Override
    public ColorStateChanges getChanges(ItemState oldState, ItemState actualState) {
        return (ColorStateChanges) super.getChanges(oldState, actualState);
    }


    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = super.toJSON();
        Color color = get();
        jsonObject.put(KEY_R, color.getRed());
        jsonObject.put(KEY_G, color.getGreen());
        jsonObject.put(KEY_B, color.getBlue());
        jsonObject.put(KEY_A, color.getAlpha());

        return jsonObject;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // The color is replaced only when all four channel keys are present. With any key missing,
        // the current color stays as it was.
        if (json.has(KEY_R) && json.has(KEY_G) && json.has(KEY_B) && json.has(KEY_A)) {
            Color color = new Color(json.getInt(KEY_R), json.getInt(KEY_G), json.getInt(KEY_B), json.getInt(KEY_A));
            set(color);
        }
    }

    @Override
    public String toString() {
        return String.format("Color@" + hashCode() + "[%s]", get());
    }
}

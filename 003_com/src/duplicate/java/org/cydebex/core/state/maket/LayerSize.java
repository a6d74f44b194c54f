/*
 * Keeps an optional width and height, each stored as a double paired with a flag that says whether
 * it is set. Setting a number raises the flag, clearing lowers it and keeps the number, and null
 * passed to the Double overloads means clear. LayerSizeState copies both pairs and
 * LayerSizeChanges compares two copies. The JSON methods write only the dimensions that are set
 * and clear the ones missing on read.
 */
package org.cydebex.core.state.maket;

import org.cydebex.core.state.BooleanValue;
import org.cydebex.core.state.DoubleValue;
import org.cydebex.core.state.State;
import org.json.JSONObject;

public class LayerSize extends State {
    public static final String KEY_WIDTH = "width";
    public static final String KEY_HEIGHT = "height";

    /**
     * Both dimensions start at 0.0 with their flags off, so a new LayerSize reports width and
     * height as null.
     */
    private final DoubleValue mWidth;
    private final BooleanValue mHasWidth;
    private final DoubleValue mHeight;
    private final BooleanValue mHasHeight;

    public LayerSize() {
        super();
        mWidth = new DoubleValue(this, 0.0, 0.0);
        mHasWidth = new BooleanValue(this, false, false);

        mHeight = new DoubleValue(this, 0.0, 0.0);
        mHasHeight = new BooleanValue(this, false, false);
    }

    public LayerSize(Double width, Double height) {
        this();
        set(width, height);
    }

    public LayerSize(LayerSize origin) {
        this();
        set(origin);
    }

    /**
     * Copies a snapshot and clears unset dimensions instead of copying their stored numbers.
     */
    public LayerSize(LayerSizeState state) {
        this();
        if (state.hasWidth) {
            setWidth(state.width);
        } else {
            clearWidth();
        }

        if (state.hasHeight) {
            setHeight(state.height);
        } else {
            clearHeight();
        }
    }

    public double getWidth() {
        return mWidth.get();
    }

    public boolean hasWidth() {
        return mHasWidth.get();
    }

    /**
     * Storing the number and raising the flag together is what makes hasWidth true; setHeight
     * pairs them the same way.
     */
    public void setWidth(double value) {
        mWidth.set(value);
        mHasWidth.set(true);
    }

    /**
     * Lowers only the flag; getWidth keeps returning the last number that was set.
     */
    public void clearWidth() {
        mHasWidth.set(false);
    }

    /**
     * Returns null while the flag is off, whatever number is stored.
     */
    public Double getWidthOrNull() {
        return hasWidth() ? getWidth() : null;
    }

    /**
     * Null clears the width; any other value is unboxed and passed to the primitive setter.
     */
    public void setWidth(Double value) {
        if (value == null) {
            clearWidth();
        } else {
            setWidth((double) value);
        }
    }

    public double getHeight() {
        return mHeight.get();
    }

    public boolean hasHeight() {
        return mHasHeight.get();
    }

    public void setHeight(double value) {
        mHeight.set(value);
        mHasHeight.set(true);
    }

    public void clearHeight() {
        mHasHeight.set(false);
    }

    public Double getHeightOrNull() {
        return hasHeight() ? getHeight() : null;
    }

    public void setHeight(Double value) {
        if (value == null) {
            clearHeight();
        } else {
            setHeight((double) value);
        }
    }

    /**
     * Each argument goes through its Double setter, so set(100.0, null) sets the width and clears
     * the height; it returns this so calls can be chained.
     */
    public LayerSize set(Double width, Double height) {
        setWidth(width);
        setHeight(height);
        return this;
    }

    /**
     * This primitive overload always leaves both dimensions set.
     */
    public LayerSize set(double width, double height) {
        setWidth(width);
        setHeight(height);
        return this;
    }

    /**
     * Mirrors the origin one dimension at a time and clears wherever the origin is unset.
     */
    public void set(LayerSize origin) {
        if (origin.hasWidth()) {
            setWidth(origin.getWidth());
        } else {
            clearWidth();
        }
        if (origin.hasHeight()) {
            setHeight(origin.getHeight());
        } else {
            clearHeight();
        }
    }

    @Override
    public String toString() {
        return "LayerSize@" + hashCode() + "[" +
                "width=" + getWidthOrNull() + ","
                + "height=" + getHeightOrNull() + "]";
    }

    @Override
    protected ItemState initState() {
        return new LayerSizeState();
    }

    @Override
    public LayerSizeState getState() {
        // Narrows the base result to LayerSizeState so callers can read its fields without a cast.
        return (LayerSizeState) super.getState();
    }

    @Override
    protected ItemChanges initChanges(ItemState state1, ItemState state2) {
        return new LayerSizeChanges((LayerSizeState) state1, (LayerSizeState) state2);
    }

    @Override
    public LayerSizeChanges getChanges(ItemState state1, ItemState state2) {
        return (LayerSizeChanges) super.getChanges(state1, state2);
    }

    @Override
    public LayerSizeChanges getChanges(ItemState state) {
        return (LayerSizeChanges) super.getChanges(state);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject d = super.toJSON();

        // Unset dimensions are left out of the JSON entirely; set ones pass through
        // DoubleValue.round with 6.
        if (hasWidth()) {
            d.put(KEY_WIDTH, DoubleValue.round(getWidth(), 6));
        }
        if (hasHeight()) {
            d.put(KEY_HEIGHT, DoubleValue.round(getHeight(), 6));
        }

        return d;
    }

    @Override
    public void fromJSON(JSONObject d) {
        super.fromJSON(d);

        // An absent key clears that dimension, so reading back the output of toJSON restores which
        // dimensions were set.
        if (d.has(KEY_WIDTH)) {
            setWidth(d.getDouble(KEY_WIDTH));
        } else {
            clearWidth();
        }

        if (d.has(KEY_HEIGHT)) {
            setHeight(d.getDouble(KEY_HEIGHT));
        } else {
            clearHeight();
        }
    }

    /**
     * This is an inner class whose constructor reads the enclosing size's current values into
     * final fields, so the copy does not change afterwards.
     */
    public class LayerSizeState extends ItemState {

        public final boolean hasWidth;
        public final double width;
        public final boolean hasHeight;
        public final double height;

        protected LayerSizeState() {
            super();
            hasWidth = hasWidth();
            width = getWidth();
            hasHeight = hasHeight();
            height = getHeight();
        }

        public Double getWidthOrNull() {
            return hasWidth ? width : null;
        }

        public Double getHeightOrNull() {
            return hasHeight ? height : null;
        }
    }

    public class LayerSizeChanges extends ItemChanges {

        public final double width;
        public final double height;

        public final boolean hasWidth;
        public final boolean hasHeight;

        protected LayerSizeChanges(LayerSizeState oldState, LayerSizeState newState) {
            super(oldState, newState);

            // Differences are old minus new, so width going from 200.0 to 150.0 gives 50.0; the
            // numbers of unset dimensions still take part.
            width = oldState.width - newState.width;
            height = oldState.height - newState.height;

            // True when that dimension switched between set and unset, even if its number stayed
            // the same.
            hasWidth = oldState.hasWidth != newState.hasWidth;
            hasHeight = oldState.hasHeight != newState.hasHeight;
        }

        @Override
        public boolean hasChanged() {
            // Reports a change if the base class does, if either difference is nonzero, or if
            // either flag flipped.
            return super.hasChanged() ||
                    width != 0 ||
                    height != 0 ||

                    hasWidth ||
                    hasHeight
                    ;
        }
    }
}

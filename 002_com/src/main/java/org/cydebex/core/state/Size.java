/*
 * Size holds a width and a height in two UnsignedDoubleValue holders tied to this State. It offers
 * a scale method that returns a copy and in-place set and scaleThis. It also has checks for sizes
 * that are too small and exact component equality. Its state snapshots carry a one-entry scaling
 * cache, its changes hold per-dimension deltas, and it round-trips through JSON. Unlike Point's
 * holders, these are final, so two sizes cannot be bound to share them.
 */
package org.cydebex.core.state;

import org.json.JSONObject;

public class Size extends State {

    public static final String KEY_WIDTH = "width";
    public static final String KEY_HEIGHT = "height";

    private final UnsignedDoubleValue mWidth = new UnsignedDoubleValue(this, 0d, 0d);
    private final UnsignedDoubleValue mHeight = new UnsignedDoubleValue(this, 0d, 0d);

    public Size(double width, double height) {
        super();
        set(width, height);
    }

    public Size() {
        this(0d, 0d);
    }

    public Size(SizeState sizeState) {
        this(sizeState.width, sizeState.height);
    }

    public Size(Size size) {
        this(size.getWidth(), size.getHeight());
    }

    public double getWidth() {
        return mWidth.get();
    }

    public void setWidth(double width) {
        mWidth.set(width);
    }

    /**
     * Both int getters truncate toward zero, so 3.9 becomes 3.
     */
    public int getIntWidth() {
        return (int) getWidth();
    }

    public int getWidthInt() {
        return (int) getWidth();
    }

    public double getHeight() {
        return mHeight.get();
    }

    public void setHeight(double height) {
        mHeight.set(height);
    }

    public int getIntHeight() {
        return (int) getHeight();
    }

    public int getHeightInt() {
        return (int) getHeight();
    }

    public Size set(double width, double height) {
        mWidth.set(width);
        mHeight.set(height);
        // Returns this so that calls can chain.
        return this;
    }

    public void set(Size size) {
        set(size.getWidth(), size.getHeight());
    }

    public boolean isBad() {
        return isBad(getWidth(), getHeight());
    }

    /**
     * A size is bad when either side is at or below level: (10,0) at level 0 is bad, and so is
     * (10,0.5) at level 1.
     */
    public static boolean isBad(double width, double height, double level) {
        if (width <= level) return true;
        return (height <= level);
    }

    public static boolean isBad(double width, double height) {
        // The level defaults to 0, so a zero or negative side counts as bad.
        return isBad(width, height, 0);
    }

    public static boolean isBad(SizeState size) {
        return isBad(size.width, size.height);
    }

    public boolean isLess(double value) {
        // The test is strictly less: a 5 by 10 size is less than 6 but not less than 5.
        if (getWidth() < value) {
            return true;
        }
        return getHeight() < value;
    }

    public Size scale(double value) {
        return new Size(
                getWidth() * value,
                getHeight() * value
        );
    }

    public void scaleThis(double value) {
        set(scale(value));
    }

    public boolean equals(double width, double height) {
        if (getWidth() != width) return false;
        return getHeight() == height;
    }

    @Override
    public String toString() {
        return String.format("Size@" + hashCode() + "[w=%s,h=%s]", getWidth(), getHeight());
    }

    @Override
    public boolean equals(Object object) {
        // Any Size, subclasses included, compares by width and height alone, so a ScalableSize's
        // scale is ignored; the comparison is exact double equality.
        if (object instanceof Size) {
            Size size = (Size) object;
            if (getWidth() != size.getWidth()) {
                return false;
            }
            return getHeight() == size.getHeight();
        }
        // Objects that are not a Size fall back to the base State equality.
        return super.equals(object);
    }

    //region ====== State ======

    @Override
    protected ItemState initState() {
        return new SizeState();
    }

    @Override
    public SizeState getState() {
        return (SizeState) super.getState();
    }

    @Override
    protected ItemChanges initChanges(ItemState newState, ItemState oldState) {
        return new SizeChanges((SizeState) newState, (SizeState) oldState);
    }

    @Override
    public SizeChanges getChanges(ItemState newState, ItemState oldState) {
        return (SizeChanges) super.getChanges(newState, oldState);
    }

    @Override
    public SizeChanges getChanges(ItemState oldState) {
        return (SizeChanges) super.getChanges(oldState);
    }

    public class SizeState extends ItemState {
        public final double width, height;
        /**
         * A one-entry cache for scale that holds the last factor and the Size it produced.
         */
        private Size mCacheSize;
        private Double mCacheScale;

        protected SizeState() {
            super();
            width = getWidth();
            height = getHeight();
        }

        public Size toSize() {
            return new Size(width, height);
        }

        public Size scale(double value) {
            // A repeat factor returns the same Size instance, so changes a caller makes to it show
            // up in later cached results; a different factor replaces the entry.
            if (mCacheScale != null && mCacheScale.equals(value)) {
                return mCacheSize;
            }
            mCacheScale = value;
            mCacheSize = new Size((width * value), (height * value));
            return mCacheSize;
        }

        public Size scale(Scale.ScaleState scale) {
            return scale(scale.value);
        }

        @Override
        public String toString() {
            return String.format(
                    "SizeState[width=%s,height=%s]",
                    width,
                    height
            );
        }
    }

    public class SizeChanges extends ItemChanges {
        public final double width, height;

        protected SizeChanges(SizeState newState, SizeState oldState) {
            super(newState, oldState);
            // A width that goes from 100 to 80 gives -20.
            width = newState.width - oldState.width;
            height = newState.height - oldState.height;
        }

        @Override
        public boolean hasChanged() {
            if (super.hasChanged()) return true;
            // Unchanged only when the base class reports nothing and both deltas are exactly zero.
            if (width == 0 && height == 0) return false;
            return true;
        }
    }
    //endregion

    //region ====== JSON ======

    @Override
    public JSONObject toJSON() {
        JSONObject result = super.toJSON();
        result.put(KEY_WIDTH, DoubleValue.round(getWidth(), 6));
        result.put(KEY_HEIGHT, DoubleValue.round(getHeight(), 6));
        return result;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // A key missing from the JSON keeps the current dimension.
        if (json.has(KEY_WIDTH))
            setWidth(json.getDouble(KEY_WIDTH));
        if (json.has(KEY_HEIGHT))
            setHeight(json.getDouble(KEY_HEIGHT));
    }

    //endregion
}

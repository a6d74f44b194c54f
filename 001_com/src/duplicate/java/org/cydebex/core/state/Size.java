/*
 * Holds a width and a height as two value objects owned by this state, and offers conversions,
 * checks, scaling and JSON round-tripping. Snapshots taken through the base State caching are
 * SizeState objects, which also memoize one scaled copy. SizeChanges holds the width and height
 * deltas between two snapshots, so callers can tell whether the size moved.
 */
package org.cydebex.core.state;

import org.json.JSONObject;

public class Size extends State {
    public static final String KEY_WIDTH = "width";
    public static final String KEY_HEIGHT = "height";

    private final UnsignedDoubleValue widthValue = new UnsignedDoubleValue(this, 0d, 0d);
    private final UnsignedDoubleValue heightValue = new UnsignedDoubleValue(this, 0d, 0d);

    public Size(double width, double height) {
        super();
        set(width, height);
    }

    public Size() {
        this(0, 0);
    }

    public Size(SizeState state) {
        this(state.width, state.height);
    }

    public Size(Size size) {
        this(size.getWidth(), size.getHeight());
    }

    public double getWidth() {
        return widthValue.get();
    }

    public void setWidth(double value) {
        widthValue.set(value);
    }

    public int getIntWidth() {
        // The cast truncates toward zero, so 3.9 gives 3; getWidthInt returns the same value.
        return (int) getWidth();
    }

    public int getWidthInt() {
        return (int) getWidth();
    }

    public double getHeight() {
        return heightValue.get();
    }

    public void setHeight(double value) {
        heightValue.set(value);
    }

    public int getIntHeight() {
        return (int) getHeight();
    }

    public int getHeightInt() {
        return (int) getHeight();
    }

    /**
     * Sets width first, then height, and returns this so calls can be chained.
     */
    public Size set(double width, double height) {
        widthValue.set(width);
        heightValue.set(height);
        return this;
    }

    public void set(Size size) {
        set(size.getWidth(), size.getHeight());
    }

    public boolean isBad() {
        return isBad(getWidth(), getHeight());
    }

    /**
     * A size is bad when either side is at or below the threshold, e.g. 0 x 5 is bad with
     * threshold 0, and 10 x 10 is bad with threshold 10.
     */
    public static boolean isBad(double width, double height, double defWidth) {
        return width <= defWidth || height <= defWidth;
    }

    public static boolean isBad(double width, double height) {
        return isBad(width, height, 0);
    }

    public static boolean isBad(SizeState state) {
        return isBad(state.width, state.height);
    }

    /**
     * Strict comparison: a 5 x 8 size is less than 6 but not less than 5.
     */
    public boolean isLess(double size) {
        return getWidth() < size || getHeight() < size;
    }

    /**
     * Returns a new Size and leaves this one unchanged; scaleThis copies that result back into
     * this instance.
     */
    public Size scale(double scale) {
        return new Size(getWidth() * scale, getHeight() * scale);
    }

    public void scaleThis(double value) {
        set(scale(value));
    }

    public boolean equals(double width, double height) {
        // Uses exact double comparison on both sides.
        return getWidth() == width & getHeight() == height;
    }

    @Override
    public String toString() {
        return String.format("Size@" + hashCode() + "[w=%s,h=%s]", getWidth(), getHeight());
    }

    @Override
    public boolean equals(Object obj) {
        // An object that is not a Size falls back to the inherited identity comparison.
        if (obj instanceof Size) {
            Size size = (Size) obj;
            return getWidth() == size.getWidth() && getHeight() == size.getHeight();
        }
        return super.equals(obj);
    }

    public class SizeState extends ItemState {
        public final double width;
        public final double height;

        /**
         * Memo for scale: the last factor requested and the Size built for it.
         */
        private Double lastScale;
        private Size lastScaled;

        protected SizeState() {
            super();
            width = getWidth();
            height = getHeight();
        }

        public Size toSize() {
            return new Size(width, height);
        }

        public Size scale(double scale) {
            // A repeated factor returns the very same Size instance, so changes made to that
            // instance show up in later calls; a new factor replaces the memo.
            if (lastScale != null && lastScale.equals(scale)) {
                return lastScaled;
            }
            lastScale = scale;
            lastScaled = new Size(width * scale, height * scale);
            return lastScaled;
        }

        public Size scale(Scale.ScaleState scaleState) {
            return scale(scaleState.value);
        }

        @Override
        public String toString() {
            return String.format("SizeState[width=%s,height=%s]", width, height);
        }
    }

    public class SizeChanges extends ItemChanges {
        public final double width;
        public final double height;

        protected SizeChanges(SizeState currState, SizeState lastState) {
            super(currState, lastState);
            // Deltas are current minus last, e.g. width 120 against 100 gives 20.
            this.width = currState.width - lastState.width;
            this.height = currState.height - lastState.height;
        }

        public boolean hasChanged() {
            return super.hasChanged()
                    || width != 0 || height != 0;
        }
    }

    @Override
    protected SizeState initState() {
        return new SizeState();
    }

    @Override
    public SizeState getState() {
        return (SizeState) super.getState();
    }

    @Override
    protected SizeChanges initChanges(ItemState currState, ItemState lastState) {
        return new SizeChanges((SizeState) currState, (SizeState) lastState);
    }

    @Override
    public SizeChanges getChanges(ItemState currState, ItemState lastState) {
        return (SizeChanges) super.getChanges(currState, lastState);
    }

    @Override
    public SizeChanges getChanges(ItemState lastState) {
        return (SizeChanges) super.getChanges(lastState);
    }

    @Override
    public JSONObject toJSON() {
        // Both sides are written rounded with a precision of 6 through DoubleValue.round.
        int numberPrecision = 6;
        JSONObject json = super.toJSON();
        json.put(KEY_WIDTH, DoubleValue.round(getWidth(), numberPrecision));
        json.put(KEY_HEIGHT, DoubleValue.round(getHeight(), numberPrecision));
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // A missing key leaves that side unchanged; getDouble throws JSONException when a present
        // key does not hold a number.
        if (json.has(KEY_WIDTH)) {
            setWidth(json.getDouble(KEY_WIDTH));
        }
        if (json.has(KEY_HEIGHT)) {
            setHeight(json.getDouble(KEY_HEIGHT));
        }
    }
}

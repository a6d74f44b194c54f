/*
 * Keeps a width and a height in two UnsignedDoubleValue fields and adds immutable snapshots,
 * signed deltas, size checks, scaling and a JSON round trip. SizeState copies both dimensions when
 * it is created and keeps the most recent scaled Size for reuse. SizeChanges subtracts the last
 * snapshot from the current one. toJSON writes both dimensions through DoubleValue.round, and
 * fromJSON changes only the keys that are present.
 */
package org.cydebex.core.state;

import org.json.JSONObject;

public class Size extends State {

    public static final String KEY_WIDTH = "width";
    public static final String KEY_HEIGHT = "height";

    public class SizeState extends ItemState {
        public final double width;
        public final double height;
        /**
         * mCacheScale and mCacheSize form a cache that holds only the last factor passed to
         * scale(double).
         */
        private Double mCacheScale;
        private Size mCacheSize;

        protected SizeState() {
            super();
            this.width = getWidth();
            this.height = getHeight();
        }

        public Size toSize() {
            return new Size(width, height);
        }

        public Size scale(double scale) {
            // Double.equals compares bit patterns, so 0.0 and -0.0 count as different factors
            // here. A hit returns the same Size object as before, so a caller that changes it also
            // changes what later callers get.
            if (mCacheScale != null && mCacheScale.equals(scale)) {
                return mCacheSize;
            }
            mCacheScale = scale;
            mCacheSize = new Size(width * scale, height * scale);
            return mCacheSize;
        }

        public Size scale(Scale.ScaleState scaleState) {
            return scale(scaleState.value);
        }

        public String toString() {
            return String.format("SizeState[width=%s,height=%s]", width, height);
        }
    }

    public class SizeChanges extends ItemChanges {
        public final double width;
        public final double height;

        protected SizeChanges(SizeState currState, SizeState lastSize) {
            super(currState, lastSize);
            // The deltas are signed. For example, 100x50 now against 80x50 before gives width 20
            // and height 0.
            width = currState.width - lastSize.width;
            height = currState.height - lastSize.height;
        }

        @Override
        public boolean hasChanged() {
            // A snapshot compared with itself gives zero deltas and reports unchanged unless the
            // base class says otherwise.
            return super.hasChanged() || width != 0 || height != 0;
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
        // When lastState is null, State.getChanges compares the current snapshot with itself, so
        // both deltas are 0.
        return (SizeChanges) super.getChanges(lastState);
    }

    private final UnsignedDoubleValue mWidth;
    private final UnsignedDoubleValue mHeight;

    public Size(double width, double height) {
        super();
        // Both values must exist before set on the next line writes to them.
        mWidth = new UnsignedDoubleValue(this, 0, 0);
        mHeight = new UnsignedDoubleValue(this, 0, 0);

        set(width, height);
    }

    public Size() {
        this(0, 0);
    }

    public Size(SizeState ss) {
        this(ss.width, ss.height);
    }

    public Size(Size p) {
        this(p.getWidth(), p.getHeight());
    }

    public double getWidth() {
        return mWidth.get();
    }

    public void setWidth(double v) {
        mWidth.set(v);
    }

    public int getIntWidth() {
        // The cast truncates toward zero, so 3.9 becomes 3.
        return (int) getWidth();
    }

    public int getWidthInt() {
        return (int) getWidth();
    }

    public double getHeight() {
        return mHeight.get();
    }

    public void setHeight(double v) {
        mHeight.set(v);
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
        return this;
    }

    public void set(Size size) {
        set(size.getWidth(), size.getHeight());
    }

    public boolean isBad() {
        return isBad(getWidth(), getHeight());
    }

    public static boolean isBad(double width, double height, double offset) {
        // A dimension at or below offset counts as bad, so 0x5 is bad with the default offset of
        // 0. A NaN dimension is not bad, because any comparison with NaN is false.
        return width <= offset || height <= offset;
    }

    public static boolean isBad(double width, double height) {
        return isBad(width, height, 0);
    }

    public static boolean isBad(SizeState sizeState) {
        return isBad(sizeState.width, sizeState.height);
    }

    public boolean isLess(double value) {
        // The test is strict, so 5x10 checked against 5 is not less.
        return getWidth() < value || getHeight() < value;
    }

    public Size scale(double scale) {
        // This returns a new Size and leaves this one unchanged. scaleThis copies the result back
        // into this object.
        return new Size(getWidth() * scale, getHeight() * scale);
    }

    public void scaleThis(double scale) {
        set(scale(scale));
    }

    public boolean equals(double width, double height) {
        // This is an exact double comparison, so a rounding difference such as 0.1+0.2 against 0.3
        // counts as unequal.
        return getWidth() == width && getHeight() == height;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Size) {
            Size p = (Size) obj;
            return getWidth() == p.getWidth() && getHeight() == p.getHeight();
        }
        // State does not override equals, so any object that is not a Size is compared by
        // identity.
        return super.equals(obj);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject obj = super.toJSON();
        // Each value goes through DoubleValue.round with 6 instead of being written raw.
        obj.put(KEY_WIDTH, DoubleValue.round(getWidth(), 6));
        obj.put(KEY_HEIGHT, DoubleValue.round(getHeight(), 6));
        return obj;
    }

    @Override
    public void fromJSON(JSONObject jsonObject) {
        super.fromJSON(jsonObject);
        // A missing key leaves that dimension as it was. org.json's getDouble throws JSONException
        // if the value is not numeric.
        if (jsonObject.has(KEY_WIDTH)) {
            setWidth(jsonObject.getDouble(KEY_WIDTH));
        }
        if (jsonObject.has(KEY_HEIGHT)) {
            setHeight(jsonObject.getDouble(KEY_HEIGHT));
        }
    }

    public String toString() {
        return String.format("Size@" + hashCode() + "[w=%s,h=%s]", getWidth(), getHeight());
    }

}

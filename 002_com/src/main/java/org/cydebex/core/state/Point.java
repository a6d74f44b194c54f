/*
 * Point keeps a pair of double coordinates in two DoubleValue holders tied to this State. It
 * offers in-place mutators (set, old_offset, offsetThis, scaleThis) and arithmetic that returns a
 * fresh Point (offset, minus, scale, unscale, abs). initState snapshots the current coordinates
 * into a PointState, and initChanges turns two such snapshots into a PointChanges that holds
 * per-axis deltas. toJSON writes x and y after passing them through DoubleValue.round with 6, and
 * fromJSON reads them back only when they are present. bind lets two points share the same
 * holders, so a write through either point is seen by both.
 */
package org.cydebex.core.state;

import org.json.JSONObject;

/**
 * Точка
 */
public class Point extends State {

    public static final String KEY_X = "x";
    public static final String KEY_Y = "y";
    /**
     * These are not final because bind replaces them with another point's holders.
     */
    private DoubleValue mX = new DoubleValue(this, 0d, 0d);
    private DoubleValue mY = new DoubleValue(this, 0d, 0d);

    public Point(double x, double y) {
        super();
        mX.set(x);
        mY.set(y);
    }

    public Point(Point point) {
        this(point.getX(), point.getY());
    }

    public Point() {
        this(0d, 0d);
    }

    public double getX() {
        return mX.get();
    }

    public void setX(double x) {
        mX.set(x);
    }

    public int getXInt() {
        return (int) getX();
    }

    public double getY() {
        return mY.get();
    }

    public void setY(double y) {
        mY.set(y);
    }

    public int getYInt() {
        return (int) getY();
    }

    public Point set(double x, double y) {
        setX(x);
        setY(y);
        return this;
    }

    public void set(Point point) {
        setX(point.getX());
        setY(point.getY());
    }

    /**
     * Unlike offset, this mutates the point and returns it for chaining: (1,2).old_offset(3,4)
     * leaves the point at (4,6).
     */
    public Point old_offset(double offsetX, double offsetY) {
        setX(getX() + offsetX);
        setY(getY() + offsetY);
        return this;
    }

    public Point old_offset(Point point) {
        old_offset(point.getX(), point.getY());
        return this;
    }

    public Point old_offset(PointState point) {
        // Uses the snapshot's captured x and y, not the live values of the point that produced it.
        old_offset(point.x, point.y);
        return this;
    }

    public Point offset(double offsetX, double offsetY) {
        return new Point(
                getX() + offsetX,
                getY() + offsetY
        );
    }

    /**
     * Builds the shifted copy through offset and copies it back, so a subclass that overrides
     * offset changes what this method does.
     */
    public void offsetThis(double offsetX, double offsetY) {
        set(offset(offsetX, offsetY));
    }

    public Point offset(Point point) {
        return offset(point.getX(), point.getY());
    }

    public Point abs() {
        return new Point(Math.abs(getX()), Math.abs(getY()));
    }

    public Point minus(Point point) {
        return new Point(getX() - point.getX(), getY() - point.getY());
    }

    public Point scale(double value) {
        return new Point(getX() * value, getY() * value);
    }

    public void scaleThis(double value) {
        set(scale(value));
    }

    public Point scale(Scale scale) {
        return scale(scale.get());
    }

    public Point unscale(double value) {
        return new Point(getX() / value, getY() / value);
    }

    public Point unscale(Scale scale) {
        return unscale(scale.get());
    }

    /**
     * After a.bind(b), a and b read and write the same two holders, so setX on either one moves
     * both; a's previous holders are dropped.
     */
    public void bind(Point point) {
        mX = point.mX;
        mY = point.mY;
    }

    public boolean equals(double x, double y) {
        if (getX() != x) return false;
        return getY() == y;
    }

    @Override
    public String toString() {
        return String.format(
                "Point@%s[x=%s;y=%s]",
                hashCode(),
                getX(),
                getY()
        );
    }

    //region ====== State ======

    @Override
    protected ItemState initState() {
        return new PointState();
    }

    @Override
    public PointState getState() {
        return (PointState) super.getState();
    }

    @Override
    protected ItemChanges initChanges(ItemState newState, ItemState oldState) {
        return new PointChanges((PointState) newState, (PointState) oldState);
    }

    @Override
    public PointChanges getChanges(ItemState newState, ItemState oldState) {
        return (PointChanges) super.getChanges(newState, oldState);
    }

    @Override
    public PointChanges getChanges(ItemState oldState) {
        return (PointChanges) super.getChanges(oldState);
    }

    public class PointState extends ItemState {
        public final double x, y;

        /**
         * Reads the enclosing point at construction, so the snapshot stays fixed when the point
         * changes later.
         */
        protected PointState() {
            super();
            x = Point.this.getX();
            y = Point.this.getY();
        }

        private Point mCacheSize;
        private Double mCacheScale;

        /**
         * A one-entry cache keyed by the factor: a repeat call with an equal value returns the
         * same Point instance, and a different factor replaces the entry.
         */
        public Point scale(double value) {
            if (mCacheScale != null && mCacheScale.equals(value)) {
                return mCacheSize;
            }
            mCacheScale = value;
            mCacheSize = new Point((x * value), (y * value));
            return mCacheSize;
        }

        public Point scale(Scale.ScaleState scale) {
            return scale(scale.value);
        }

        @Override
        public String toString() {
            return String.format(
                    "PointState@%s[x=%s;y=%s]",
                    hashCode(),
                    x,
                    y
            );
        }
    }

    public class PointChanges extends ItemChanges {
        public final double x, y;

        protected PointChanges(PointState newState, PointState oldState) {
            super(newState, oldState);
            // Deltas are new minus old: moving from (1,1) to (4,3) gives x=3 and y=2.
            x = newState.x - oldState.x;
            y = newState.y - oldState.y;
        }

        @Override
        public boolean hasChanged() {
            if (super.hasChanged()) return true;
            // Reports no change only when the base class sees none and both deltas are exactly
            // zero.
            if (x == 0 && y == 0) return false;
            return true;
        }
    }
    //endregion

    //region ====== JSON ======

    @Override
    public JSONObject toJSON() {
        JSONObject result = super.toJSON();
        result.put(KEY_X, DoubleValue.round(getX(), 6));
        result.put(KEY_Y, DoubleValue.round(getY(), 6));
        return result;
    }

    @Override
    public void fromJSON(JSONObject json) {
        // A key missing from the JSON leaves that coordinate as it was.
        super.fromJSON(json);
        if (json.has(KEY_X))
            setX(json.getDouble(KEY_X));
        if (json.has(KEY_Y))
            setY(json.getDouble(KEY_Y));
    }

    //endregion
}

/*
 * A mutable 2D coordinate backed by two DoubleValue fields, with copying arithmetic, in-place
 * variants, snapshot and diff classes, and JSON output rounded to six decimals. offset, minus,
 * scale, unscale and abs return new Points. set, old_offset, offsetThis and scaleThis change this
 * one. getState captures x and y in a PointState, and getChanges subtracts two such snapshots.
 */
package org.cydebex.core.state;

import org.json.JSONObject;

/**
 * Координаты точки
 */
public class Point extends State {

    /**
     * Not final, because bind replaces it with another point's value object.
     */
    private DoubleValue xValue = new DoubleValue(this, 0.0, 0.0);

    public static final String KEY_X = "x";

    public double getX() {
        return xValue.get();
    }

    public void setX(double x) {
        xValue.set(x);
    }

    public int getXInt() {
        // The cast truncates toward zero: 2.7 gives 2 and -2.7 gives -2.
        return (int) getX();
    }

    private DoubleValue yValue = new DoubleValue(this, 0.0, 0.0);

    public static final String KEY_Y = "y";

    public double getY() {
        return yValue.get();
    }

    public void setY(double y) {
        yValue.set(y);
    }

    public int getYInt() {
        return (int) getY();
    }

    public Point set(double x, double y) {
        setX(x);
        setY(y);
        return this;
    }

    public void set(Point value) {
        setX(value.getX());
        setY(value.getY());
    }

    /**
     * Moves this point in place and returns it, unlike offset, which leaves this point unchanged.
     */
    public Point old_offset(double x, double y) {
        setX(getX() + x);
        setY(getY() + y);
        return this;
    }

    public Point old_offset(Point point) {
        old_offset(point.getX(), point.getY());
        return this;
    }

    public Point old_offset(PointState state) {
        old_offset(state.x, state.y);
        return this;
    }

    /**
     * Example: (1, 2).offset(3, 4) returns a new (4, 6) and leaves (1, 2) as it is.
     */
    public Point offset(double x, double y) {
        return new Point(getX() + x, getY() + y);
    }

    public void offsetThis(double x, double y) {
        set(offset(x, y));
    }

    public Point offset(Point point) {
        return offset(point.getX(), point.getY());
    }

    public Point abs() {
        return new Point(Math.abs(getX()), Math.abs(getY()));
    }

    public Point minus(Point other) {
        return new Point(getX() - other.getX(), getY() - other.getY());

    }

    public Point scale(double scale) {
        return new Point(getX() * scale, getY() * scale);
    }

    public void scaleThis(double scale) {
        set(scale(scale));
    }

    public Point scale(Scale scale) {
        return scale(scale.get());
    }

    public Point unscale(double scale) {
        // A scale of 0 gives infinite or NaN coordinates under IEEE double division.
        return new Point(getX() / scale, getY() / scale);
    }

    public Point unscale(Scale scale) {
        return unscale(scale.get());
    }

    /**
     * After this, both points read and write the same value objects, so setX on either is seen by
     * the other.
     */
    public void bind(Point cachedPoint) {
        xValue = cachedPoint.xValue;
        yValue = cachedPoint.yValue;
    }

    public boolean equals(double x, double y) {
        // Exact double comparison: a point at 0.1 + 0.2 does not equal 0.3.
        return getX() == x && getY() == y;
    }

    public class PointChanges extends ItemChanges {

        public final double x;
        public final double y;

        protected PointChanges(PointState state, PointState cache) {
            super(state, cache);
            // Signed deltas: a state x of 5 against a cached x of 3 gives 2; both deltas 0 means
            // unchanged, unless the base class reports a change.
            this.x = state.x - cache.x;
            this.y = state.y - cache.y;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || x != 0 || y != 0;
        }
    }

    public class PointState extends ItemState {

        public final double x;
        public final double y;

        protected PointState() {
            super();

            this.x = getX();
            this.y = getY();
        }

        /**
         * A one-entry cache keyed by the scale factor: asking again for the same factor returns
         * the same Point instance, so a caller that changes that instance changes the cached
         * result.
         */
        private Double cachedScale;
        private Point cachedPoint;

        public Point scale(double scale) {
            if (cachedScale != null && cachedScale.equals(scale)) {
                return cachedPoint;
            }

            cachedScale = scale;
            cachedPoint = new Point(x * scale, y * scale);
            return cachedPoint;
        }

        public Point scale(Scale.ScaleState scaleState) {
            return scale(scaleState.value);
        }

        @Override
        public String toString() {
            return String.format("PointState@%s[x=%s;y=%s]", hashCode(), x, y);
        }
    }

    @Override
    protected ItemState initState() {
        return new PointState();
    }

    @Override
    public PointState getState() {
        return (PointState) super.getState();
    }

    @Override
    protected ItemChanges initChanges(ItemState state1, ItemState state2) {
        return new PointChanges((PointState) state1, (PointState) state2);
    }

    @Override
    public PointChanges getChanges(ItemState state1, ItemState state2) {
        return (PointChanges) super.getChanges(state1, state2);
    }

    @Override
    public PointChanges getChanges(ItemState state1) {
        return (PointChanges) super.getChanges(state1);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject res = super.toJSON();

        // Coordinates are rounded to six decimal places by DoubleValue.round before writing, so a
        // value read back from JSON is the rounded one.
        int roundScale = 6;
        res.put(KEY_X, DoubleValue.round(getX(), roundScale));
        res.put(KEY_Y, DoubleValue.round(getY(), roundScale));

        return res;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);

        // Missing keys leave that coordinate unchanged.
        if (json.has(KEY_X)) {
            setX(json.getDouble(KEY_X));
        }
        if (json.has(KEY_Y)) {
            setY(json.getDouble(KEY_Y));
        }
    }

    public Point() {
        this(0, 0);
    }

    public Point(Point other) {
        this(other.getX(), other.getY());
    }

    public Point(double x, double y) {
        // The field initializers have already created both values at 0.0 when these sets run.
        xValue.set(x);
        yValue.set(y);
    }

    @Override
    public String toString() {
        return String.format("Point@%s[x=%s;y=%s]", hashCode(), getX(), getY());
    }

}

/*
 * Stores a 2D coordinate as two DoubleValue fields and supports snapshotting it, detecting changes
 * to it and storing it in JSON. offset, scale, abs, minus and unscale return new Point objects and
 * leave this one alone, while set, setX, setY, old_offset, offsetThis and scaleThis change it in
 * place. PointState captures x and y at construction and can cache a scaled copy of them.
 * PointChanges stores old minus new for each axis and reports a change when either axis differs or
 * the base class reports one. bind makes this point share its coordinate holders with another
 * point, so later edits through either point are seen by both.
 */
package org.cydebex.core.state;

import org.json.JSONObject;

public class Point extends State {

    public static final String KEY_X = "x";
    public static final String KEY_Y = "y";

    /**
     * Both coordinates start at 0 with a default of 0; the constructors then overwrite them.
     */
    private DoubleValue mX = new DoubleValue(this, 0.00D, 0.00D);
    private DoubleValue mY = new DoubleValue(this, 0.00D, 0.00D);

    public Point() {
        this(0.0, 0.0);
    }

    public Point(Point base) {
        this(base.getX(), base.getY());
    }

    public Point(double x, double y) {
        this.mX.set(x);
        this.mY.set(y);
    }

    public double getX() {
        return mX.get();
    }

    public void setX(double x) {
        this.mX.set(x);
    }

    public int getXInt() {
        // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
        return (int) getX();
    }

    public double getY() {
        return mY.get();
    }

    public void setY(double y) {
        this.mY.set(y);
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

    public Point old_offset(double offsetX, double offsetY) {
        // Changes this point in place and returns it, unlike offset, which builds a new Point.
        setX(getX() + offsetX);
        setY(getY() + offsetY);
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

    public Point offset(double offsetX, double offsetY) {
        // Returns a new point and leaves this one unchanged; offsetThis copies this result back
        // when an in-place move is wanted.
        return new Point(getX() + offsetX, getY() + offsetY);
    }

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
        // Division by zero follows double rules and gives infinity or NaN rather than throwing.
        return new Point(getX() / value, getY() / value);
    }

    public Point unscale(Scale scale) {
        return unscale(scale.get());
    }

    /**
     * Replaces the holders instead of copying values, so this point then reads and writes the
     * other point's coordinates; its previous holders are no longer used by it.
     */
    public void bind(Point point) {
        mX = point.mX;
        mY = point.mY;
    }

    public boolean equals(double x, double y) {
        // Exact double comparison, so values that differ only by rounding, such as 0.1 + 0.2 and
        // 0.3, are not equal.
        if (this.getX() == x && this.getY() == y) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return String.format("Point@%s[x=%s;y=%s]", hashCode(), getX(), getY());
    }

    @Override
    protected ItemState initState() {
        return new PointState();
    }

    @Override
    public PointState getState_2() {
        return (PointState) super.getState_2();
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new PointChanges((PointState) oldState, (PointState) newState);
    }

    @Override
    public PointChanges getChanges(ItemState oldState, ItemState newState) {
        return (PointChanges) super.getChanges(oldState, newState);
    }

    @Override
    public PointChanges getChanges(ItemState oldState) {
        return (PointChanges) super.getChanges(oldState);
    }

    @Override
    public IState.IItemState getState() {
        return getState_2();
    }

    public class PointState extends ItemState {
        public final double x;
        public final double y;

        protected PointState() {
            super();
            x = getX();
            y = getY();
        }

        private Double mCacheScale;
        private Point mCacheSize;

        public Point scale(double value) {
            // The cache remembers one factor: asking again with the same factor returns the same
            // Point object, while a different factor replaces the cached one.
            if (mCacheScale != null && mCacheScale.equals(value)) {
                return mCacheSize;
            }
            mCacheScale = value;
            mCacheSize = new Point(x * value, y * value);
            return mCacheSize;
        }

        public Point scale(Scale.ScaleState scaleState) {
            return scale(scaleState.value);
        }

        @Override
        public String toString() {
            return String.format("PointState@%s[x=%s;y=%s]", hashCode(), x, y);
        }
    }

    public class PointChanges extends ItemChanges {

        public final double x;
        public final double y;

        protected PointChanges(PointState oldState, PointState newState) {
            super(oldState, newState);
            // Stores old minus new, so a move from x = 3 to x = 5 records -2.
            this.x = oldState.x - newState.x;
            this.y = oldState.y - newState.y;
        }

        @Override
        public boolean hasChanged() {
            if (!super.hasChanged() && x == 0 && y == 0) {
                return false;
            }
            return true;
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        // Each coordinate passes through DoubleValue.round with 6 before writing, so what fromJSON
        // reads back can differ from the double held here.
        json.put(KEY_X, DoubleValue.round(getX(), 6));
        json.put(KEY_Y, DoubleValue.round(getY(), 6));
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // Each key is optional; a missing key leaves that coordinate as it was.
        if (json.has(KEY_X)) {
            setX(json.getDouble(KEY_X));
        }
        if (json.has(KEY_Y)) {
            setY(json.getDouble(KEY_Y));
        }
    }
}

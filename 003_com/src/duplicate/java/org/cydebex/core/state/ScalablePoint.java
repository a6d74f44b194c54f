/*
 * A Point that also carries a scale factor relating stored x and y to real coordinates: real
 * equals stored divided by scale. The scale sits in its own DoubleValue, which bindScale or bind
 * can swap for a shared one, as ScalableLayout does. Operations return new ScalablePoint objects
 * that keep or multiply the scale, and the in-place variants copy such a result back with set.
 * Snapshots add the scale, and change reports add old minus new scale.
 */
package org.cydebex.core.state;

public class ScalablePoint extends Point {

    private DoubleValue mScale = new DoubleValue(this, 1.0D, 1.0D);

    public ScalablePoint() {
        super();
    }

    public ScalablePoint(ScalablePointState state) {
        // Restores the scale first, then stored x and y; the coordinates are taken as stored
        // values, not real ones.
        setScale(state.scale);
        setX(state.x);
        setY(state.y);
    }

    public ScalablePoint(double x, double y, double scale) {
        super(x, y);
        setScale(scale);
    }

    public ScalablePoint(ScalablePoint base) {
        this(base.getX(), base.getY(), base.getScale());
    }

    public double getRealX() {
        // With stored x 50 and scale 2.0, the real x is 25; a zero scale gives infinity or NaN.
        return super.getX() / getScale();
    }

    public void setRealX(double value) {
        // Inverse of getRealX: a real value of 25 at scale 2.0 stores 50.
        setX(value * getScale());
    }

    public double getRealY() {
        return super.getY() / getScale();
    }

    public void setRealY(double value) {
        setY(value * getScale());
    }

    public double getScale() {
        return mScale.get();
    }

    public void setScale(double value) {
        mScale.set(value);
    }

    public void bindScale(DoubleValue scale) {
        mScale = scale;
    }

    public void set(ScalablePoint value) {
        super.set(value);
        // super.set copies x and y, then the scale is copied; if this point's scale holder is
        // shared, the new scale reaches every object that shares it.
        setScale(value.getScale());
    }

    @Override
    public ScalablePoint scale(double value) {
        // Multiplies the stored coordinates and stores the product of the old scale and the
        // factor as the new scale.
        return new ScalablePoint(getX() * value, getY() * value, getScale() * value);
    }

    public ScalablePoint offset(ScalablePoint point) {
        // Adds in real coordinates and converts back. Stored (20,10) plus stored (6,4), both at
        // scale 2, gives real (13,7). The new point starts at scale 1, so scaling it by 2 yields
        // stored (26,14) at scale 2.
        ScalablePoint offsetReal = new ScalablePoint();
        offsetReal.set(getRealX() + point.getRealX(), getRealY() + point.getRealY());
        return offsetReal.scale(getScale());
    }

    @Override
    public ScalablePoint offset(double offsetX, double offsetY) {
        ScalablePoint offset = new ScalablePoint();
        offset.setScale(getScale());
        // The offsets are in stored units, and the scale is copied unchanged.
        offset.set(getX() + offsetX, getY() + offsetY);
        return offset;
    }

    @Override
    public void offsetThis(double offsetX, double offsetY) {
        set(offset(offsetX, offsetY));
    }

    @Override
    public void scaleThis(double value) {
        set(scale(value));
    }

    public ScalablePoint invert() {
        return new ScalablePoint(-getX(), -getY(), getScale());
    }

    public ScalablePoint minus(ScalablePoint point) {
        return new ScalablePoint(getX() - point.getX(),
                getY() - point.getY(), getScale());
    }

    public void bind(ScalablePoint point) {
        super.bind(point);
        // Shares the scale holder as well as both coordinate holders.
        this.mScale = point.mScale;
    }

    public class ScalablePointState extends PointState {

        public final double scale;

        protected ScalablePointState() {
            super();
            this.scale = getScale();
        }
    }

    public class ScalablePointChanges extends PointChanges {

        public final double scale;

        protected ScalablePointChanges(ScalablePointState oldState, ScalablePointState newState) {
            super(oldState, newState);
            // Measures against the old state's scale.
            this.scale = oldState.scale - newState.scale;
        }

        @Override
        public boolean hasChanged() {
            if (!super.hasChanged() && scale == 0) {
                return false;
            }
            return true;
        }
    }

    @Override
    protected ItemState initState() {
        return new ScalablePointState();
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new ScalablePointChanges((ScalablePointState) oldState, (ScalablePointState) newState);
    }

    @Override
    public ScalablePointState getState_2() {
        return (ScalablePointState) super.getState_2();
    }

    @Override
    public ScalablePointChanges getChanges(ItemState oldState) {
        return (ScalablePointChanges) super.getChanges(oldState);
    }

    @Override
    public IState.IItemState getState() {
        return getState_2();
    }
}

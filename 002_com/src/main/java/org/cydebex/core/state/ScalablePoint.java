/*
 * A Point that also carries a scale factor and treats the stored x and y as scaled values; their
 * real counterparts come from dividing by that factor. The scale lives in its own DoubleValue
 * until bindScale or bind replaces it with a shared holder, as ScalableLayout does. Arithmetic
 * returns new ScalablePoints that carry a scale. The state and changes classes extend Point's
 * versions with the scale and its delta.
 */
package org.cydebex.core.state;

public class ScalablePoint extends Point {

    /**
     * Defaults to 1, so real and stored coordinates match until a scale is set.
     */
    private DoubleValue mScale = new DoubleValue(this, 1.0d, 1.0d);

    public ScalablePoint() {
        super();
    }

    public ScalablePoint(ScalablePointState state) {
        setScale(state.scale);
        setX(state.x);
        setY(state.y);
    }

    public ScalablePoint(double x, double y, double scale) {
        super(x, y);
        setScale(scale);
    }

    public ScalablePoint(ScalablePoint point) {
        this(point.getX(), point.getY(), point.getScale());
    }

    /**
     * Получить реальное значение по координате X (без учета масштаба)
     *
     * @return double
     */
    public double getRealX() {
        // A stored 10 at scale 2 reads as 5; a zero scale gives an infinite or NaN result under
        // double division.
        return getX() / getScale();
    }

    /**
     * Установить реальное значение по координате X (без учета масштаба)
     *
     * @param value double
     */
    public void setRealX(double value) {
        // The inverse of getRealX: a real value of 5 at scale 2 is stored as 10.
        setX(value * getScale());
    }

    /**
     * Получить реальное значение по координате Y (без учета масштаба)
     *
     * @return double
     */
    public double getRealY() {
        return getY() / getScale();
    }

    /**
     * Установить реальное значение по координате Y (без учета масштаба)
     *
     * @param value double
     */
    public void setRealY(double value) {
        setY(value * getScale());
    }

    /**
     * Текущий масштаб
     *
     * @return double
     */
    public double getScale() {
        return mScale.get();
    }

    /**
     * Задать масштаб
     *
     * @param scale double
     */
    public void setScale(double scale) {
        mScale.set(scale);
    }

    /**
     * Привязать провайдер масштаба
     *
     * @param doubleValue DoubleValue
     */
    public void bindScale(DoubleValue doubleValue) {
        // Later getScale and setScale calls go to the given holder, so every object bound to that
        // holder shares one scale.
        mScale = doubleValue;
    }


    //region ====== scale adapter ======
    public void set(ScalablePoint point) {
        // Copies the stored coordinates as they are and then the scale, with no conversion between
        // scales.
        super.set(point);
        setScale(point.getScale());
    }
    //endregion

    //region ====== Point adapter ======

    @Override
    public ScalablePoint scale(double value) {
        // The result's scale is this point's scale multiplied by the factor.
        return new ScalablePoint(getX() * value, getY() * value, getScale() * value);
    }

    public ScalablePoint offset(ScalablePoint point) {
        // Adds real coordinates, so points with different scales combine in unscaled space. sp
        // starts at scale 1, so scaling it by this scale returns stored units at this point's
        // scale. Example: (10,0) at scale 2 plus (3,0) at scale 3 gives real 6, returned as 12 at
        // scale 2.
        ScalablePoint sp = new ScalablePoint();
        sp.set(
                getRealX() + point.getRealX(),
                getRealY() + point.getRealY()
        );
        return sp.scale(getScale());
    }

    @Override
    public ScalablePoint offset(double offsetX, double offsetY) {
        // Keeps this point's scale and adds the offsets to the stored coordinates, not the real
        // ones.
        ScalablePoint point = new ScalablePoint();
        point.setScale(getScale());
        point.set(
                getX() + offsetX,
                getY() + offsetY
        );
        return point;
    }

    /**
     * Because offset here returns a ScalablePoint, set resolves to the overload that also copies
     * the scale.
     */
    @Override
    public void offsetThis(double offsetX, double offsetY) {
        set(offset(offsetX, offsetY));
    }

    /**
     * Copies the multiplied scale into this point's holder, which may be shared: a point at scale
     * 2 has its coordinates tripled and its scale set to 6 after scaleThis(3).
     */
    @Override
    public void scaleThis(double value) {
        set(scale(value));
    }

    public ScalablePoint invert() {
        return new ScalablePoint(
                -getX(),
                -getY(),
                getScale());
    }

    /**
     * Subtracts stored values without converting for the other point's scale; the result takes
     * this point's scale.
     */
    public ScalablePoint minus(ScalablePoint point) {
        return new ScalablePoint(
                getX() - point.getX(),
                getY() - point.getY(),
                getScale()
        );
    }

    /**
     * After this call the point shares all three holders with the other point.
     */
    public void bind(ScalablePoint point) {
        super.bind(point);
        mScale = point.mScale;
    }

    //endregion

    //region ====== State ======

    @Override
    protected ItemState initState() {
        return new ScalablePointState();
    }

    @Override
    protected ItemChanges initChanges(ItemState newState, ItemState oldState) {
        return new ScalablePointChanges((ScalablePointState) newState, (ScalablePointState) oldState);
    }

    @Override
    public ScalablePointState getState() {
        return (ScalablePointState) super.getState();
    }

    @Override
    public ScalablePointChanges getChanges(ItemState oldState) {
        return (ScalablePointChanges) super.getChanges(oldState);
    }

    public class ScalablePointState extends PointState {
        public final double scale;

        protected ScalablePointState() {
            super();
            scale = getScale();
        }
    }

    public class ScalablePointChanges extends PointChanges {
        public final double scale;

        protected ScalablePointChanges(ScalablePointState newState, ScalablePointState oldState) {
            super(newState, oldState);
            // The scale delta is the new snapshot minus the old one, so going from 1 to 2.5 gives
            // 1.5.
            scale = newState.scale - oldState.scale;
        }

        @Override
        public boolean hasChanged() {
            if (super.hasChanged()) return true;
            if (scale == 0) return false;
            return true;
        }
    }
    //endregion
}

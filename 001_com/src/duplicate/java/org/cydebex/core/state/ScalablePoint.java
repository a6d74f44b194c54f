package org.cydebex.core.state;

/**
 * Координаты точки, которая может масштабироваться
 */
public class ScalablePoint extends Point {

    private DoubleValue scaleValue;

    {
        scaleValue = new DoubleValue(this, 1.0, 1.0);
    }

    /**
     * Координаты через масштаб
     * <p>
     * По сути это позиция, если бы не было учета масштаба
     *
     * @return X
     */
    public double getRealX() {
        // Unscaled coordinate: x 200 at scale 2 gives 100. A scale of 0 gives infinity or NaN.
        return this.getX() / this.getScale();
    }

    /**
     * Установить координаты через учета масштаба
     *
     * @param value - координата
     */
    public void setRealX(double value) {
        this.setX(value * getScale());
    }

    /**
     * Координаты через масштаб
     * <p>
     * По сути это позиция, если бы не было учета масштаба
     *
     * @return Y
     */
    public double getRealY() {
        return this.getY() / getScale();
    }

    /**
     * Установить Y через учета масштаба
     *
     * @param y - координата
     */
    public void setRealY(double y) {
        this.setY(y * getScale());
    }

    /**
     * Масштаб
     *
     * @return double
     */
    public double getScale() {
        return scaleValue.get();
    }

    /**
     * Установить масштаб
     *
     * @param scale - масштаб
     */
    public void setScale(double scale) {
        scaleValue.set(scale);
    }

    /**
     * Связать масштаб
     *
     * @param scaleValue - значение масштаба
     */
    public void bindScale(DoubleValue scaleValue) {
        // Replaces the own scale value; afterwards setScale writes the shared value.
        this.scaleValue = scaleValue;
    }

    public void set(ScalablePoint other) {
        super.set(other);
        this.setScale(other.getScale());
    }

    public ScalablePoint scale(double scale) {
        // Multiplies the coordinates and combines the factor with the current scale.
        return new ScalablePoint(getX() * scale, getY() * scale, getScale() * scale);
    }

    /**
     * Полученные координаты это (разница в координатах) * (масштаб)
     *
     * @param value - координата, которая определяет расчет
     * @return новый экземпляр
     */
    public ScalablePoint offset(ScalablePoint value) {
        ScalablePoint res = new ScalablePoint();
        // Adds unscaled coordinates and then applies the current scale: 100 and 50 at scale 2 give
        // 300.
        res.set(getRealX() + value.getRealX(), getRealY() + value.getRealY());
        // The result's own scale is 1 before this call, so scale(getScale()) turns the unscaled
        // sum back into scaled coordinates.
        res = res.scale(getScale());
        return res;
    }

    @Override
    public ScalablePoint offset(double x, double y) {
        ScalablePoint res = new ScalablePoint();
        res.setScale(getScale());
        res.set(getX() + x, getY() + y);
        return res;
    }

    @Override
    public void offsetThis(double x, double y) {
        set(offset(x, y));
    }

    @Override
    public void scaleThis(double scale) {
        set(scale(scale));
    }

    public ScalablePoint invert() {
        return new ScalablePoint(-getX(), -getY(), getScale());
    }

    /**
     * Вычитание координат
     *
     * @param value - вычитаемые значения
     * @return новый экземпляр
     */
    public ScalablePoint minus(ScalablePoint value) {
        return new ScalablePoint(getX() - value.getX(), getY() - value.getY(), this.getScale());
    }

    public void bind(ScalablePoint other) {
        super.bind(other);

        this.scaleValue = other.scaleValue;
    }

    public class ScalablePointChanges extends PointChanges {
        public final double scale;

        protected ScalablePointChanges(ScalablePointState state, ScalablePointState cache) {
            super(state, cache);
            scale = state.scale - cache.scale;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || scale != 0;
        }

    }

    public class ScalablePointState extends Point.PointState {

        public final double scale;

        protected ScalablePointState() {
            super();

            this.scale = getScale();
        }
    }

    @Override
    protected ItemState initState() {
        return new ScalablePointState();
    }

    @Override
    protected ItemChanges initChanges(ItemState state1, ItemState state2) {
        return new ScalablePointChanges((ScalablePointState) state1, (ScalablePointState) state2);
    }

    @Override
    public ScalablePointState getState() {
        return (ScalablePointState) super.getState();
    }

    @Override
    public ScalablePointChanges getChanges(ItemState state2) {
        return (ScalablePointChanges) super.getChanges(state2);
    }

    public ScalablePoint() {
        super();
    }

    public ScalablePoint(ScalablePointState state) {
        super();

        // The scale is set before x and y.
        this.setScale(state.scale);
        this.setX(state.x);
        this.setY(state.y);
    }

    public ScalablePoint(double x, double y, double scale) {
        super(x, y);
        this.setScale(scale);
    }

    public ScalablePoint(ScalablePoint other) {
        this(other.getX(), other.getY(), other.getScale());
    }

}

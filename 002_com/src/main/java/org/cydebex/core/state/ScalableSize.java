package org.cydebex.core.state;

/**
 * Size that also carries a scale; stored width and height are the scaled values.
 */
public class ScalableSize extends Size {

    private DoubleValue mScale = new DoubleValue(this, 1.0d, 1.0d);

    public ScalableSize(double width, double height) {
        super(width, height);
    }

    public ScalableSize(double width, double height, double scale) {
        super(width, height);
        setScale(scale);
    }

    public ScalableSize() {
        this(0d, 0d);
    }

    public ScalableSize(SizeState sizeState) {
        this(sizeState.width, sizeState.height);
    }

    public ScalableSize(Size size) {
        this(size.getWidth(), size.getHeight());
    }


    /**
     * Получить реальное значение ширины (без учета масштаба)
     *
     * @return double
     */
    public double getRealWidth() {
        // Division by the scale; a scale of 0 yields infinity or NaN.
        return getWidth() / getScale();
    }

    /**
     * Установить реальное значение ширины (без учета масштаба)
     *
     * @param value double
     */
    public void setRealWidth(double value) {
        setWidth(value * getScale());
    }

    /**
     * Получить реальное значение высоты (без учета масштаба)
     *
     * @return double
     */
    public double getRealHeight() {
        return getHeight() / getScale();
    }

    /**
     * Установить реальное значение высоты (без учета масштаба)
     *
     * @param value double
     */
    public void setRealHeight(double value) {
        setHeight(value * getScale());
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
        mScale = doubleValue;
    }

    /**
     * Uniform fit factor: src 200x100 into target 100x100 gives min(0.5, 1) = 0.5. A zero source
     * dimension gives infinity.
     */
    public static double calculate(Size src, Size target) {
        double scaleWidth = target.getWidth() / src.getWidth();
        double scaleHeight = target.getHeight() / src.getHeight();
        return Math.min(scaleWidth, scaleHeight);
    }


    //region ====== scale adapter ======
    public void set(ScalableSize size) {
        super.set(size);
        setScale(size.getScale());
    }
    //endregion

    @Override
    public ScalableSize scale(double value) {
        // The result's scale is the current scale multiplied by the factor.
        return new ScalableSize(getWidth() * value, getHeight() * value, getScale() * value);
    }

    @Override
    public void scaleThis(double value) {
        set(scale(value));
    }

    //region ====== State ======

    @Override
    protected ItemState initState() {
        return new ScalableSizeState();
    }

    @Override
    public ScalableSizeState getState() {
        return (ScalableSizeState) super.getState();
    }

    /**
     * Builds the changes directly instead of going through the base class.
     */
    @Override
    public ScalableSizeChanges getChanges(ItemState oldState) {
        return new ScalableSizeChanges((ScalableSizeState) oldState);
    }

    public class ScalableSizeState extends SizeState {
        public final double scale;

        protected ScalableSizeState() {
            super();
            scale = getScale();
        }
    }

    public class ScalableSizeChanges extends Size.SizeChanges {
        public final double value;

        /**
         * Passes a null new state to the base class; the scale delta is the current scale minus
         * the snapshot's scale.
         */
        protected ScalableSizeChanges(ScalableSizeState oldState) {
            super(null, oldState);
            value = getScale() - oldState.scale;
        }

        @Override
        public boolean hasChanged() {
            if (super.hasChanged()) return true;
            if (value == 0) return false;
            return true;
        }
    }
    //endregion
}

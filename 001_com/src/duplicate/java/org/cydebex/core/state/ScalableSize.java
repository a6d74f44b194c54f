/*
 * A Size with a scale factor attached; the "real" dimensions are the stored ones divided by that
 * factor. The factor lives in a DoubleValue that bindScale can replace with a shared one, as
 * ScalableLayout does, so several objects then read the same factor. The snapshot adds the scale
 * to SizeState, and the diff compares the current state with a given snapshot.
 */
package org.cydebex.core.state;

public class ScalableSize extends org.cydebex.core.state.Size {

    private DoubleValue scaleValue;

    {
        // The default is 1.0, so real and stored dimensions match until a scale is set.
        scaleValue = new DoubleValue(this, 1.0, 1.0);
    }

    /**
     * Длина размера через масштаб
     * <p>
     * По сути это размер, если бы не было учета масштаба
     *
     * @return длина
     */
    public double getRealWidth() {
        // Example: a width of 200 at scale 2 gives a real width of 100.
        return getWidth() / this.getScale();
    }

    /**
     * Установить длину через учет масштаба
     *
     * @param width - длина
     */
    public void setRealWidth(double width) {
        // The inverse of getRealWidth: setRealWidth(100) at scale 2 stores 200.
        this.setWidth(width * this.getScale());
    }

    /**
     * Высота размера через масштаб
     * <p>
     * По сути это размер, если бы не было учета масштаба
     *
     * @return высота
     */
    public double getRealHeight() {
        return getHeight() / getScale();
    }

    /**
     * Установить высоту через учет масштаба
     *
     * @param height - высота
     */
    public void setRealHeight(double height) {
        this.setHeight(height * getScale());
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
        // After binding, setScale writes into the shared object, and the value created by the
        // initializer is no longer read.
        this.scaleValue = scaleValue;
    }

    /**
     * The largest factor that fits inSize into outSize: 400x300 into 200x200 gives 0.5 and 0.667,
     * so 0.5. A zero input dimension gives an infinite or NaN factor.
     */
    public static double calculate(Size inSize, Size outSize) {
        double xScale = outSize.getWidth() / inSize.getWidth();
        double yScale = outSize.getHeight() / inSize.getHeight();
        return Math.min(xScale, yScale);
    }

    public void set(ScalableSize other) {
        super.set(other);
        this.setScale(other.getScale());
    }

    public ScalableSize scale(double scale) {
        // Returns a new object with the factor compounded: 100x50 at scale 2, scaled by 3, gives
        // 300x150 at scale 6.
        return new ScalableSize(getWidth() * scale, getHeight() * scale, getScale() * scale);
    }

    public void scaleThis(double scale) {
        set(scale(scale));
    }

    public class ScalableSizeChanges extends SizeChanges {

        public final double value;

        protected ScalableSizeChanges(ScalableSizeState state) {
            // Compares the current state with the given snapshot; the scale delta is the current
            // scale minus the snapshot's scale.
            super(ScalableSize.this.getState(), state);
            this.value = getScale() - state.scale;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || value != 0;
        }
    }

    public class ScalableSizeState extends SizeState {

        public final double scale;

        protected ScalableSizeState() {
            super();

            this.scale = getScale();
        }
    }

    @Override
    public ScalableSizeState getState() {
        return (ScalableSizeState) super.getState();
    }

    @Override
    protected SizeState initState() {
        return new ScalableSizeState();
    }

    @Override
    public ScalableSizeChanges getChanges(ItemState state2) {
        // Builds the diff directly rather than through initChanges, so the argument must be a
        // ScalableSizeState.
        return new ScalableSizeChanges((ScalableSizeState) state2);
    }

    /**
     * The scale stays at its default of 1.0.
     */
    public ScalableSize(double width, double height) {
        super(width, height);
    }

    public ScalableSize(double width, double height, double scale) {
        super(width, height);

        this.setScale(scale);
    }

    public ScalableSize() {
        this(0, 0);
    }

    /**
     * Only width and height are copied; the result takes scale 1.0 whatever the source was.
     */
    public ScalableSize(org.cydebex.core.state.Size.SizeState state) {
        this(state.width, state.height);
    }

    public ScalableSize(org.cydebex.core.state.Size size) {
        this(size.getWidth(), size.getHeight());
    }

}

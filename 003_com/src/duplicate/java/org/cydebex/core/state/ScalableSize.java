/*
 * A Size that carries a scale factor, with real width and height equal to the stored ones divided
 * by that scale. The scale has its own DoubleValue, starting at 1.0, which bindScale can replace
 * with a holder shared with other objects. Snapshots add the scale. getChanges compares the live
 * size and scale against a given snapshot. calculate gives the factor that fits one size inside
 * another.
 */
package org.cydebex.core.state;

public class ScalableSize extends Size {

    private DoubleValue mScale = new DoubleValue(this, 1.0, 1.0);

    public ScalableSize(double width, double height) {
        super(width, height);
    }

    public ScalableSize(double width, double height, double scale) {
        super(width, height);
        setScale(scale);
    }

    public ScalableSize() {
        super(0.0, 0.0);
    }

    public ScalableSize(SizeState sizeState) {
        // Only the width and height are taken from the snapshot; the scale stays at its initial
        // 1.0.
        super(sizeState.width, sizeState.height);
    }

    public ScalableSize(Size base) {
        this(base.getWidth(), base.getHeight());
    }

    public double getRealWidth() {
        // Stored width 300 at scale 1.5 gives a real width of 200.
        return getWidth() / getScale();
    }

    public void setRealWidth(double value) {
        setWidth(value * getScale());
    }

    public double getRealHeight() {
        return getHeight() / getScale();
    }

    public void setRealHeight(double value) {
        setHeight(value * getScale());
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

    public void set(ScalableSize value) {
        super.set(value);
        setScale(value.getScale());
    }

    @Override
    public ScalableSize scale(double value) {
        // Both the size and the scale are multiplied: 100x50 at scale 2, scaled by 3, gives
        // 300x150 at scale 6.
        return new ScalableSize(getWidth() * value, getHeight() * value, getScale() * value);
    }

    @Override
    public void scaleThis(double value) {
        set(scale(value));
    }

    @Override
    protected SizeState initState() {
        return new ScalableSizeState();
    }

    public ScalableSizeState getState_2() {
        return (ScalableSizeState) super.getState();
    }

    public class ScalableSizeState extends SizeState {
        public final double scale;

        protected ScalableSizeState() {
            super();
            this.scale = ScalableSize.this.getScale();
        }
    }

    public class ScalableSizeChanges extends SizeChanges {
        public final double value;

        protected ScalableSizeChanges(ScalableSizeState state) {
            // Compares a fresh snapshot of the live size with the given one, and records the scale
            // as current minus given, so a scale that went from 1.0 to 2.0 records 1.0.
            super(ScalableSize.this.getState_2(), state);
            this.value = ScalableSize.this.getScale() - state.scale;
        }

        @Override
        public boolean hasChanged() {
            if (!super.hasChanged() && value == 0) {
                return false;
            }
            return true;
        }
    }

    @Override
    public ScalableSizeChanges getChanges(ItemState oldState) {
        return new ScalableSizeChanges((ScalableSizeState) oldState);
    }

    @Override
    public ScalableSizeState getState() {
        return getState_2();
    }

    public static double calculate(Size maxSize, Size otherSize) {
        // Takes the smaller of the two ratios, so otherSize 200x100 over maxSize 400x400 gives
        // 0.25; a zero dimension in maxSize yields infinity or NaN.
        return Math.min(otherSize.getWidth() / maxSize.getWidth(), otherSize.getHeight() / maxSize.getHeight());
    }
}

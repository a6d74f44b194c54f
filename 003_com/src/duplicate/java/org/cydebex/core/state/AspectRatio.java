/*
 * Holds a width and height pair together with their quotient and a flag that decides whether the
 * proportion is applied. The quotient is cached in a field that only onStateChanged writes, so
 * getRatio returns whatever that hook last computed. When the flag is on, in() fits the stored
 * proportion into a given box. Snapshot and change records are inner classes that read the
 * enclosing object's current values at the moment they are built.
 */
package org.cydebex.core.state;

/**
 * The aspect ratio, proportion, is the ratio of width to height.
 */
public class AspectRatio extends Size {

    /**
     * Cached width / height. Only onStateChanged assigns it, so it reads 0 until that hook has
     * run.
     */
    private double mRatio;
    private boolean mIsApply = false;

    public AspectRatio(double width, double height, boolean isApply) {
        super(width, height);
        mIsApply = isApply;
    }

    public AspectRatio(double width, double height) {
        this(width, height, false);
    }

    public AspectRatio(Size size, boolean isApply) {
        this(size.getWidth(), size.getHeight(), isApply);
    }

    public AspectRatio() {
        this(0, 0, false);
    }

    /**
     * The ratio of width to height.
     *
     * @return width / height, or 0 if the size is bad.
     */
    public double getRatio() {
        return mRatio;
    }

    public boolean isApply() {
        return mIsApply;
    }

    public void setApply(boolean b) {
        mIsApply = b;
    }

    /**
     * Set the value from another ratio.
     *
     * @param from - copy data.
     */
    public void set(AspectRatio from) {
        // Only width, height and flag are copied. The source's ratio is not, because this object's
        // ratio comes only from onStateChanged.
        setWidth(from.getWidth());
        setHeight(from.getHeight());
        setApply(from.isApply());
    }

    @Override
    protected void onStateChanged(StateChangeEvent e) {
        super.onStateChanged(e);

        // A size that isBad reports stores 0 instead of a quotient, and in() treats any ratio at
        // or below 0 as not applied.
        if (isBad()) {
            mRatio = 0;
        } else {
            mRatio = getWidth() / getHeight();
        }
    }

    public Size in(Size size) {
        double ratio = getRatio();
        // Returns the box itself unchanged when the flag is off, the ratio is not positive, or
        // this size is bad.
        if (!isApply() || ratio <= 0 || isBad()) {
            return size;
        }

        double w1 = getWidth();
        double h1 = getHeight();

        double w2 = size.getWidth();
        double h2 = size.getHeight();

        // When this size is strictly smaller than the box on both axes, the box is returned as it
        // is. If either side reaches or exceeds the box, this size is scaled instead.
        if (w1 < w2 && h1 < h2) {
            return size;
        }

        double scale1 = w2 / w1;
        double scale2 = h2 / h1;

        // The smaller factor keeps both sides inside the box. For example, 200x100 into a 100x100
        // box gives factors 0.5 and 1.0, so 0.5 is used and the result is 100x50.
        double scale = Math.min(scale1, scale2);

        return new Size(w1 * scale, h1 * scale);
    }

    public Size in(double width, double height) {
        return in(new Size(width, height));
    }


    @Override
    public AspectRatioState getState_2() {
        // Builds a new snapshot on each call from the current width, height, ratio and flag.
        return new AspectRatioState();
    }

    public AspectRatioChanges getChanges(AspectRatioState otherState) {
        return new AspectRatioChanges(otherState);
    }

    @Override
    public IState.IItemState getState() {
        return getState_2();
    }

    public class AspectRatioState extends SizeState {

        public final double ratio;
        public final boolean isApply;

        protected AspectRatioState() {
            super();
            ratio = getRatio();
            isApply = isApply();
        }

        public AspectRatio toAspectRatio() {
            // The snapshot's ratio is not passed on. The new object gets its ratio only through
            // its own onStateChanged.
            return new AspectRatio(this.width, this.height, this.isApply);
        }

        public String toString() {
            return String.format("AspectRatioState[width=%s,height=%s,ratio=%s,isApply=%s]", width, height, ratio, isApply);
        }
    }

    public class AspectRatioChanges extends SizeChanges {

        public final double aspectRatio;
        public final boolean isApply;

        protected AspectRatioChanges(AspectRatioState otherState) {
            // The parent comparison is made between a fresh snapshot of this object and
            // otherState.
            super(AspectRatio.this.getState_2(), otherState);

            AspectRatioState state = getState_2();

            // The ratio delta is signed, current minus otherState. The flag field is true when the
            // two flags differ, not the flag's own value.
            aspectRatio = state.ratio - otherState.ratio;
            isApply = state.isApply != otherState.isApply;
        }

        @Override
        public boolean hasChanged() {
            // A change is reported when the parent reports one, or else when the ratio delta is
            // nonzero or the flag flipped.
            if (!super.hasChanged()) {
                if (aspectRatio != 0 || isApply) {
                    return true;
                }
                return false;
            }
            return true;
        }

    }

}

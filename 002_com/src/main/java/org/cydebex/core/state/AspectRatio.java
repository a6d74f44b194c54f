/*
 * Size that also keeps its width-to-height ratio and an apply flag, and can fit itself into a
 * parent size while keeping that ratio. The ratio is set in the constructor and again in
 * onStateChanged, and is 0 whenever the size is bad. AspectRatioState snapshots size, ratio and
 * flag, and AspectRatioChanges compares the present with such a snapshot.
 */
package org.cydebex.core.state;

public class AspectRatio extends Size {

    private double mRatio = 0;
    private boolean mIsApply = false;

    public AspectRatio(double width, double height, boolean isApply) {
        super(width, height);
        mIsApply = isApply;
        // For example, 1920 by 1080 gives about 1.778.
        mRatio = isBad() ? 0 : getWidth() / getHeight();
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

    public double getRatio() {
        return mRatio;
    }

    public boolean isApply() {
        return mIsApply;
    }

    public void setApply(boolean val) {
        mIsApply = val;
    }

    /**
     * The ratio is not copied; only the constructor and onStateChanged assign it.
     */
    public void set(AspectRatio aspect) {
        setWidth(aspect.getWidth());
        setHeight(aspect.getHeight());
        setApply(aspect.isApply());
    }

    @Override
    protected void onStateChanged(StateChangeEvent event) {
        super.onStateChanged(event);
        mRatio = isBad() ? 0 : getWidth() / getHeight();
    }

    public Size in(Size parent) {
        double ratio = getRatio();
        // Returns the parent unchanged when apply is off, the ratio is not positive or the size is
        // bad.
        if (!isApply() || ratio <= 0 || isBad()) {
            return parent;
        }
        double cw = getWidth();
        double ch = getHeight();
        double pw = parent.getWidth();
        double ph = parent.getHeight();
        // If this size is strictly smaller than the parent on both sides, the parent itself is
        // returned, not this size.
        if (cw < pw && ch < ph) {
            return parent;
        }

        // The smaller scale keeps both sides inside the parent: 400 by 200 in 300 by 300 gives
        // min(0.75, 1.5) = 0.75, so 300 by 150.
        double scale = Math.min(pw / cw, ph / ch);
        return new Size(cw * scale, ch * scale);
    }

    public Size in(double width, double height) {
        return in(new Size(width, height));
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
            return new AspectRatio(width, height, isApply);
        }

        @Override
        public String toString() {
            return String.format("AspectRatioState[width=%s,height=%s,ratio=%s,isApply=%s]",
                    width, height, ratio, isApply);
        }
    }

    public class AspectRatioChanges extends SizeChanges {

        public final double aspectRatio;
        public final boolean isApply;

        protected AspectRatioChanges(AspectRatioState ch) {
            super(AspectRatio.this.getState(), ch);

            AspectRatioState cu = getState();
            // Deltas are current minus earlier, so a ratio going from 1.5 to 2.0 gives 0.5;
            // isApply is true only when the apply flag flipped.
            aspectRatio = cu.ratio - ch.ratio;
            isApply = cu.isApply != ch.isApply;
        }

        @Override
        public boolean hasChanged() {
            if (super.hasChanged()){
                return true;
            }
            if (aspectRatio != 0){
                return true;
            }
            return isApply;
        }
    }

    @Override
    public AspectRatioState getState() {
        return new AspectRatioState();
    }
    
    public AspectRatioChanges getChanges(AspectRatioState ch) {
        return new AspectRatioChanges(ch);
    }
}

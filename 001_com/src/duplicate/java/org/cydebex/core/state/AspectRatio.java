/*
 * Extends a Size with a width-to-height ratio and an apply flag, and fits that shape into a
 * containing size. The ratio is derived from width and height at construction and again on every
 * reported state change, and is 0 whenever the size reports isBad. in scales the stored size down
 * to fit a given size while apply is on. AspectRatioState and AspectRatioChanges add the ratio and
 * flag to the size snapshot and diff.
 */
package org.cydebex.core.state;

public class AspectRatio extends Size {

    private double ratio = 0;
    private boolean apply = false;

    public AspectRatio(double width, double height, boolean apply) {
        super(width, height);
        this.apply = apply;
        ratio = this.isBad() ? 0 : this.getWidth() / this.getHeight();
    }

    public AspectRatio(double width, double height) {
        this(width, height, false);
    }

    public AspectRatio(Size size, boolean apply) {
        this(size.getWidth(), size.getHeight(), apply);
    }

    public AspectRatio() {
        this(0, 0, false);
    }

    public double getRatio() {
        return ratio;
    }

    public boolean isApply() {
        return apply;
    }

    public void setApply(boolean value) {
        apply = value;
    }

    public void set(AspectRatio value) {
        setWidth(value.getWidth());
        setHeight(value.getHeight());
        setApply(value.isApply());
    }

    @Override
    protected void onStateChanged(StateChangeEvent event) {
        super.onStateChanged(event);
        // Keeps ratio in step with width and height; for 1600 by 900 it becomes about 1.78.
        ratio = this.isBad() ? 0 : this.getWidth() / this.getHeight();
    }

    public Size in(Size subSize) {
        var ratio = this.getRatio();
        if (!this.isApply() || ratio <= 0 || this.isBad()) {
            return subSize;
        }

        /*
        Размер трансформируемой области
        Область имеет "фиксированный" размер
         */
        double w = this.getWidth();
        double h = this.getHeight();

        double subW = subSize.getWidth();
        double subH = subSize.getHeight();

        // When the stored size is smaller than subSize in both dimensions, subSize itself is
        // returned, not the stored size.
        if (w < subW && h < subH) {
            return subSize;
        }

        // The smaller of the two factors keeps both dimensions inside subSize: 1600 by 900 fitted
        // into 800 by 600 gives min(0.5, 0.667) = 0.5 and a result of 800 by 450.
        double scale = Math.min(subW / w, subH / h);

        return new Size(w * scale, h * scale);
    }

    public Size in(double subWidth, double subHeight) {
        return this.in(new Size(subWidth, subHeight));
    }

    public class AspectRatioState extends SizeState {
        public final double ratio;
        public final boolean isApply;

        protected AspectRatioState() {
            ratio = AspectRatio.this.getRatio();
            isApply = AspectRatio.this.isApply();
        }

        public AspectRatio toAspectRatio() {
            return new AspectRatio(width, height, isApply);
        }

        @Override
        public String toString() {
            return String.format("AspectRatioState[width=%s,height=%s,ratio=%s,isApply=%s]", width, height, ratio, isApply);
        }
    }

    public class AspectRatioChanges extends SizeChanges {
        public final double aspectRatio;
        public final boolean isApply;

        protected AspectRatioChanges(AspectRatioState state) {
            super(AspectRatio.this.getState(), state);
            AspectRatioState self = AspectRatio.this.getState();
            // Differences are the current values minus the given snapshot, so a positive
            // aspectRatio means the ratio has grown since that state; isApply is true when the
            // flag was toggled.
            aspectRatio = self.ratio - state.ratio;
            isApply = self.isApply != state.isApply;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || aspectRatio != 0 || isApply;
        }
    }

    @Override
    public AspectRatioState getState() {
        return new AspectRatioState();
    }

    public AspectRatioChanges getChanges(AspectRatioState state) {
        return new AspectRatioChanges(state);
    }
}

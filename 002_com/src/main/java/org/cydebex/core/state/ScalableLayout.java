/*
 * A Layout whose position and size share one scale holder owned by the layout. The constructor
 * binds both parts to mScale. It relies on instancePosition and instanceSize creating a
 * ScalablePoint and a ScalableSize, which the casts in the getters depend on. The state snapshot
 * adds the scale to the layout's captured state.
 */
package org.cydebex.core.state;

public class ScalableLayout extends Layout {

    /**
     * Shared with the position and size through bindScale, so setScale changes the scale that both
     * of them report.
     */
    private DoubleValue mScale = new DoubleValue(this, 1d, 1d);

    public ScalableLayout() {
        getPosition().bindScale(mScale);
        getSize().bindScale(mScale);
    }

    public ScalableLayout(Point position, Size size) {
        // Runs the binding constructor first, so the copied values land in parts already tied to
        // the shared scale.
        this();
        getPosition().set(position);
        getSize().set(size);
    }

    public double getScale() {
        return mScale.get();
    }

    public void setScale(double scale) {
        mScale.set(scale);
    }

    @Override
    protected Point instancePosition() {
        return new ScalablePoint();
    }

    @Override
    protected Size instanceSize() {
        return new ScalableSize();
    }

    @Override
    public ScalablePoint getPosition() {
        return (ScalablePoint) super.getPosition();
    }

    @Override
    public ScalableSize getSize() {
        return (ScalableSize) super.getSize();
    }

    public void set(ScalableLayout layout) {
        getPosition().set(layout.getPosition());
        getSize().set(layout.getSize());
        // Written last, so the shared holder ends up with the source layout's scale.
        setScale(layout.getScale());
    }

    @Override
    public Layout scale(double value) {
        // The shared holder is set to value before the copies are made, so each copy's scale is
        // value times value: scale(2) returns parts with coordinates doubled and a scale of 4.
        mScale.set(value);
        ScalablePoint pos = getPosition().scale(value);
        ScalableSize size = getSize().scale(value);
        return new Layout(pos, size);
    }

    public void scaleThis(double value) {
        set(scale(value));
    }

    //region ====== State ======

    @Override
    protected StateContainer.ContainerState initState() {
        return new ScalableLayoutState();
    }

    @Override
    public ScalableLayoutState getState() {
        return (ScalableLayoutState) super.getState();
    }

    public class ScalableLayoutState extends LayoutState {
        public final double scale;

        protected ScalableLayoutState() {
            super();
            scale = getScale();
        }
    }

    public class ScalableLayoutChanges
            extends Layout.LayoutChanges {

        public final double scale;

        protected ScalableLayoutChanges(ScalableLayoutState oldState) {
            super(null, null);
            // The delta is the layout's live scale minus the snapshot, not one snapshot minus
            // another: 1.5 now against 1 recorded gives 0.5.
            scale = getScale() - oldState.scale;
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

/*
 * A Layout whose position and size are a ScalablePoint and a ScalableSize that share one scale
 * holder with the layout itself. The no-argument constructor binds both children to mScale, so
 * setScale on the layout is seen by both children. Snapshots add the scale to the layout state.
 * Change reports add the difference between the live scale and a snapshot's scale.
 */
package org.cydebex.core.state;

public class ScalableLayout extends Layout {
    private DoubleValue mScale = new DoubleValue(this, 1.0, 1.0);

    public  ScalableLayout(Point position, Size size){
        // Binds the shared scale first, then copies in position and size; the scale that the
        // copies carry is written into the shared holder.
        this();
        getPosition().set(position);
        getSize().set(size);
    }

    public ScalableLayout() {
        super();
        // Replaces each child's own scale holder with this layout's, so a later setScale changes
        // the scale that both children read.
        getPosition().bindScale(mScale);
        getSize().bindScale(mScale);
    }

    public double getScale() {
        return mScale.get();
    }

    public void setScale(double value) {
        mScale.set(value);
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
        return (ScalablePoint)super.getPosition();
    }

    @Override
    public ScalableSize getSize() {
        return (ScalableSize)super.getSize();
    }

    public class ScalableLayoutState extends LayoutState {
        public final double scale;
        protected ScalableLayoutState() {
            super();
            this.scale = ScalableLayout.this.getScale();;
        }
    }

    public class ScalableLayoutChanges extends LayoutChanges {
        public final double scale;

        protected ScalableLayoutChanges(ScalableLayoutState oldState) {
            super(null, null);
            // Measured as the current scale minus the snapshot's: a snapshot at 1.0 with a current
            // scale of 2.0 gives 1.0.
            this.scale = getScale() - oldState.scale;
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
    protected ContainerState initState() {
        return new ScalableLayoutState();
    }

    @Override
    public ScalableLayoutState getState() {
        return (ScalableLayoutState) super.getState();
    }

    @Override
    public State.ItemState getState_2() {
        return getState();
    }

    public void set(ScalableLayout value){
        getPosition().set(value.getPosition());
        getSize().set(value.getSize());
        setScale(value.getScale());
    }

    @Override
    public Layout scale(double value) {
        // Changes this layout's shared scale as a side effect before the children are scaled, so
        // the children's scale calls read the updated value; the returned Layout holds the new
        // scaled copies, not these children.
        mScale.set(value);

        ScalablePoint newPosition = getPosition().scale(value);
        ScalableSize newSize = getSize().scale(value);

        return new Layout(newPosition, newSize);
    }

    public void scaleThis(double value) {
        set(scale(value));
    }
}

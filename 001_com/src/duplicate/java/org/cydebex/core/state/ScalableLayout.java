/*
 * A Layout whose position and size share one scale value owned by the layout. The instance
 * initializer creates scaleValue and binds it into the ScalablePoint and ScalableSize returned by
 * getPosition and getSize, so setScale is seen by both. scale returns a scaled plain Layout.
 */
package org.cydebex.core.state;

/**
 * Работа со слоем, который может масштабироваться
 */
public class ScalableLayout extends Layout {

    private DoubleValue scaleValue;

    {
        // Runs after the Layout constructor, so getPosition and getSize are called on objects
        // already created through instancePosition and instanceSize.
        scaleValue = new DoubleValue(this, 1.0, 1.0);

        getPosition().bindScale(scaleValue);
        getSize().bindScale(scaleValue);
    }

    public double getScale() {
        return scaleValue.get();
    }

    public void setScale(double scale) {
        scaleValue.set(scale);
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

    public ScalableLayout() {
        super();
    }

    public ScalableLayout(Point position, Size size) {
        this();

        getPosition().set(position);
        getSize().set(size);
    }

    public void set(ScalableLayout other) {
        getPosition().set(other.getPosition());
        getSize().set(other.getSize());

        setScale(other.getScale());
    }

    public Layout scale(double scale) {
        // The shared factor is written first, so ScalablePoint.scale multiplies by the new value.
        // From scale 1, scale(2) turns a position (10, 5) into (20, 10) with point scale 2 × 2 =
        // 4.
        scaleValue.set(scale);

        ScalablePoint sp = getPosition().scale(scale);
        ScalableSize ss = getSize().scale(scale);

        return new Layout(sp, ss);
    }

    public void scaleThis(double scale) {
        set(scale(scale));
    }

    public class ScalableLayoutChanges extends LayoutChanges {

        public final double scale;

        protected ScalableLayoutChanges(ScalableLayoutState state) {
            super(null, null);
            // The current scale minus the snapshot's scale; any non-zero value counts as a change.
            this.scale = getScale() - state.scale;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || scale != 0;
        }
    }

    public class ScalableLayoutState extends LayoutState {

        public final double scale;

        protected ScalableLayoutState() {
            super();

            // Taken after the LayoutState constructor, so the snapshot holds the scale as it is at
            // that moment.
            scale = getScale();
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

}

/*
 * A rectangle made of a Point position and a Size, both registered as child states of this
 * container. Their snapshots and changes are gathered into LayoutState and LayoutChanges. Setters
 * forward to the children, derived getters compute edges and integer forms, and scale returns a
 * new Layout.
 */
package org.cydebex.core.state;

public class Layout extends StateContainer {
    private final Point position;
    private final Size size;

    public Layout() {
        // The children come from protected factories that subclasses can override to supply other
        // Point or Size types; both are created before addChildState registers them.
        position = instancePosition();
        size = instanceSize();

        this.addChildState(position, size);
    }

    public Layout(Point position, Size size) {
        // Runs the no-arg constructor first so the children exist and are registered, then sets
        // them from the given values; the children stay the ones that this() created.
        this();
        this.position.set(position);
        this.size.set(size);
    }

    public Layout(double x, double y, double width, double height) {
        this();
        this.position.set(x, y);
        this.size.set(width, height);
    }

    protected Point instancePosition() {
        return new Point();
    }

    protected Size instanceSize() {
        return new Size();
    }

    public Point getPosition() {
        return position;
    }

    public Size getSize() {
        return size;
    }

    public Layout set(double x, double y, double width, double height) {
        getPosition().set(x, y);
        getSize().set(width, height);
        return this;
    }

    /**
     * Sets this layout's own children from the four numbers read from source.
     */
    public void set(Layout source) {
        this.set(source.getPosition().getX(), source.getPosition().getY(),
                source.getSize().getWidth(), source.getSize().getHeight());
    }

    public void set(Point loc) {
        getPosition().set(loc);
    }

    public void set(Size size) {
        getSize().set(size);
    }


    public void set(Point loc, Size attSize) {
        this.set(loc);
        this.set(attSize);
    }

    public void offset(double x, double y) {
        getPosition().old_offset(x, y);
    }

    public void offset(Point loc) {
        getPosition().old_offset(loc);
    }

    @Override
    public String toString() {
        return String.format("Layout@%s[%s;%s]", hashCode(), getPosition(), getSize());
    }

    /**
     * Точно соответствуют ли координаты.
     */
    public boolean equals(double x, double y, double w, double h) {
        // An overload taking four numbers, not an override of Object.equals.
        return getPosition().equals(x, y) && getSize().equals(w, h);
    }

    public double getX() {
        return getPosition().getX();
    }

    public int getXInt() {
        // The cast truncates toward zero: 3.9 gives 3 and -1.5 gives -1.
        return (int) getX();
    }

    public double getY() {
        return getPosition().getY();
    }

    public int getYInt() {
        return (int) getY();
    }

    public double getWidth() {
        return getSize().getWidth();
    }

    public int getWidthInt() {
        return (int) getWidth();
    }

    public double getHeight() {
        return getSize().getHeight();
    }

    public int getHeightInt() {
        return (int) getHeight();
    }

    public double getX2() {
        // Right edge: Layout(10, 20, 100, 50) gives 110.
        return getX() + getWidth();
    }

    public int getX2Int() {
        return (int) getX2();
    }

    public double getY2() {
        return getY() + getHeight();
    }

    public int getY2Int() {
        return (int) getY2();
    }

    public boolean isEnter(double x, double y) {
        // Edges are inclusive: for Layout(10, 20, 100, 50) the points (10, 20) and (110, 70) are
        // both inside.
        return x >= getX() && x <= getX2() && y >= getY() && y <= getY2();
    }

    public boolean isEnter(Point pos) {
        return isEnter(pos.getX(), pos.getY());
    }

    public Layout scale(double scale) {
        // Returns a new Layout built from the scaled position and size.
        return new Layout(getPosition().scale(scale), getSize().scale(scale));
    }

    public Layout scale(Scale scale) {
        return scale(scale.get());
    }

    public class LayoutState extends ContainerState {
        public final Size.SizeState size;
        public final Point.PointState position;

        protected LayoutState() {
            this.size = Layout.this.getSize().getState();
            this.position = Layout.this.getPosition().getState();
        }

        @Override
        public String toString() {
            return String.format("LayoutState@%s[%s;%s]", hashCode(), position, size);
        }
    }

    public class LayoutChanges extends ContainerChanges {
        public final Size.SizeChanges size;
        public final Point.PointChanges position;

        protected LayoutChanges(LayoutState state, LayoutState prevState) {
            super(state, prevState);
            // Each child's changes come from that child, pairing its snapshot in state with its
            // snapshot in prevState.
            this.size = Layout.this.getSize().getChanges(state.size, prevState.size);
            this.position = Layout.this.getPosition().getChanges(state.position, prevState.position);
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || size.hasChanged() || position.hasChanged();
        }
    }

    @Override
    protected ContainerState initState() {
        return new LayoutState();
    }

    @Override
    public LayoutState getState() {
        // The cast relies on initState building a LayoutState.
        return (LayoutState) super.getState();
    }

    @Override
    protected ItemChanges initChanges(ItemState state, ItemState prevState) {
        return new LayoutChanges((LayoutState) state, (LayoutState) prevState);
    }

    @Override
    public LayoutChanges getChanges(ItemState state, ItemState prevState) {
        return (LayoutChanges) super.getChanges(state, prevState);
    }

    @Override
    public LayoutChanges getChanges(ItemState prevState) {
        return (LayoutChanges) super.getChanges(prevState);
    }
}

package org.cydebex.core.state;

/**
 * Layout is a composite state. Consists of a position and a size by 4 parameters [x, y, width, height]
 */
public class Layout extends StateContainer {

    private final Point mPosition;
    private final Size mSize;

    /**
     * Creates a layout with a default position and size.
     */
    public Layout() {
        super();
        // The factory methods run during construction, so overrides must not depend on subclass
        // fields.
        mPosition = instancePosition();
        mSize = instanceSize();
        // Position and size are registered as children so their changes reach this container.
        addChildState(mPosition, mSize);
    }

    public Layout(Point pos, Size size) {
        // The no-argument constructor creates and registers the children before the values are
        // copied in.
        this();
        mPosition.set(pos);
        mSize.set(size);
    }

    public Layout(double x, double y, double width, double height) {
        this();
        mPosition.set(x, y);
        mSize.set(width, height);
    }

    protected Point instancePosition() {
        return new Point();
    }

    protected Size instanceSize() {
        return new Size();
    }

    public Point getPosition() {
        return mPosition;
    }

    public Size getSize() {
        return mSize;
    }

    public Layout set(double x, double y, double width, double height) {
        getPosition().set(x, y);
        getSize().set(width, height);
        return this;
    }

    public void set(Layout bounds) {
        set(bounds.getPosition().getX(), bounds.getPosition().getY(), bounds.getSize().getWidth(), bounds.getSize().getHeight());
    }

    public void set(Point pos) {
        getPosition().set(pos);
    }

    public void set(Size size) {
        getSize().set(size);
    }

    public void set(Point pos, Size size) {
        set(pos);
        set(size);
    }

    public void offset(double dx, double dy) {
        // Moves only the position; the size is left unchanged.
        getPosition().old_offset(dx, dy);
    }

    public void offset(Point dxy) {
        getPosition().old_offset(dxy);
    }

    public boolean equals(double x, double y, double width, double height) {
        return getPosition().equals(x, y) && getSize().equals(width, height);
    }

    public double getX() {
        return getPosition().getX();
    }

    public int getXInt() {
        // The int getters truncate toward zero; e.g. -1.7 becomes -1.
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

    /**
     * The x-coordinate of the second point (right side).
     *
     * @return getX() + getWidth()
     */
    public double getX2() {
        // Example: x 10 and width 5 give 15.
        return getX() + getWidth();
    }

    public int getX2Int() {
        return (int) getX2();
    }

    /**
     * The y-coordinate of the second point (bottom side).
     *
     * @return getY() + getHeight()
     */
    public double getY2() {
        return getY() + getHeight();
    }

    public int getY2Int() {
        return (int) getY2();
    }

    /**
     * It determines whether a point is inside this area.
     *
     * @param x coordinate
     * @param y coordinate
     * @return true if the point lies inside the area or on its border
     */
    public boolean isEnter(double x, double y) {
        // Edges are inclusive; with x 0 and width 10, x 10 is still inside.
        return x >= getX() && x <= getX2() && y >= getY() && y <= getY2();
    }

    /**
     * It determines whether a point is inside this area.
     *
     * @param point describes the x, y coordinates of the point.
     * @return true if the point lies inside the area or on its border.
     */
    public boolean isEnter(Point point) {
        return isEnter(point.getX(), point.getY());
    }

    public Layout scale(double scale) {
        // Returns a new Layout and leaves this one unchanged.
        return new Layout(getPosition().scale(scale), getSize().scale(scale));
    }

    public Layout scale(Scale scale) {
        return scale(scale.get());
    }

    @Override
    public String toString() {
        return String.format("Layout@%s[%s;%s]", hashCode(), getPosition(), getSize());
    }

    @Override
    protected ContainerState initState() {
        return new LayoutState();
    }

    @Override
    public LayoutState getState() {
        return (LayoutState) super.getState_2();
    }

    @Override
    protected ItemChanges initChanges(ItemState aState, ItemState bState) {
        return new LayoutChanges((LayoutState) aState, (LayoutState) bState);
    }

    @Override
    public LayoutChanges getChanges(ItemState stateAfter, ItemState stateBefore) {
        return (LayoutChanges) super.getChanges(stateAfter, stateBefore);
    }

    @Override
    public LayoutChanges getChanges(ItemState stateBefore) {
        return (LayoutChanges) super.getChanges(stateBefore);
    }

    @Override
    public State.ItemState getState_2() {
        return getState();
    }

    public class LayoutState extends ContainerState {

        public final Size.SizeState size;
        public final Point.PointState position;

        protected LayoutState() {
            // Children are snapshotted after the container's own state.
            super();
            size = getSize().getState_2();
            position = getPosition().getState_2();
        }

        @Override
        public String toString() {
            return String.format("LayoutState@%s[%s;%s]", hashCode(), this.position, this.size);
        }
    }

    public class LayoutChanges extends ContainerChanges {

        public final Size.SizeChanges size;
        public final Point.PointChanges position;

        protected LayoutChanges(LayoutState aState, LayoutState bState) {
            super(aState, bState);
            // Compares the child snapshots held inside the two layout snapshots, not the live
            // children.
            size = getSize().getChanges(aState.size, bState.size);
            position = getPosition().getChanges(aState.position, bState.position);
        }

        @Override
        public boolean hasChanged() {
            if (!super.hasChanged()) {
                // The layout counts as changed when its size or its position changed.
                if (!size.hasChanged() && !position.hasChanged()) {
                    return false;
                }
                return true;
            }
            return true;
        }
    }

}

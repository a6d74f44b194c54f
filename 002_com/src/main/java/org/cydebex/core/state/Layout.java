/*
 * Models a rectangle as a state container with two children, a Point position and a Size, both
 * registered through addChildState so they take part in snapshots and change comparison.
 * LayoutState freezes the child snapshots, LayoutChanges compares them child by child, and the
 * geometry helpers read through getPosition and getSize. Setters write numbers into the existing
 * children instead of replacing them, so the child objects stay the same for the Layout's
 * lifetime.
 */
package org.cydebex.core.state;

/**
 * Расположение + размер.
 */
public class Layout extends StateContainer {

    public class LayoutState extends ContainerState {

        public final Size.SizeState size;
        public final Point.PointState position;

        /**
         * Takes the snapshots of both children while the container snapshot is being built.
         */
        protected LayoutState() {
            super();

            size = getSize().getState();
            position = getPosition().getState();
        }

        @Override
        public String toString() {
            return String.format("LayoutState@%s[%s;%s]", hashCode(), position, size);
        }
    }

    public class LayoutChanges extends ContainerChanges {

        public final Size.SizeChanges size;
        public final Point.PointChanges position;

        protected LayoutChanges(LayoutState state, LayoutState otherState) {
            super(state, otherState);

            size = getSize().getChanges(state.size, otherState.size);
            position = getPosition().getChanges(state.position, otherState.position);
        }

        @Override
        public boolean hasChanged() {
            // Reports a change as soon as the base container, the size or the position differs;
            // all child comparisons were already computed in the constructor.
            if (super.hasChanged()) {
                return true;
            }

            if (size.hasChanged()) {
                return true;
            }

            if (position.hasChanged()) {
                return true;
            }

            return false;
        }

    }

    public Layout() {

        // These factory calls run inside the constructor, so a subclass override executes before
        // that subclass's own field initializers and must not depend on them.
        mPosition = instancePosition();
        mSize = instanceSize();

        addChildState(mPosition, mSize);
    }

    public Layout(Point position, Size size) {
        this();

        // The values are written into this Layout's own children; the passed Point and Size do not
        // become children.
        mPosition.set(position);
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

    private final Point mPosition;

    public Point getPosition() {
        return mPosition;
    }

    private final Size mSize;

    public Size getSize() {
        return mSize;
    }

    // region public methods


    public Layout set(double x, double y, double width, double height) {
        getPosition().set(x, y);
        getSize().set(width, height);
        return this;
    }

    public void set(Layout l) {
        set(l.getPosition().getX(), l.getPosition().getY(), l.getSize().getWidth(), l.getSize().getHeight());
    }

    public void set(Point position) {
        getPosition().set(position);
    }

    public void set(Size size) {
        getSize().set(size);
    }

    public void set(Point position, Size size) {
        set(position);
        set(size);
    }

    public void offset(double x, double y) {
        getPosition().old_offset(x, y);
    }

    public void offset(Point offset) {
        getPosition().old_offset(offset);
    }

    /**
     * Overload taking four numbers, not an override of Object.equals; position and size must both
     * match.
     */
    public boolean equals(double x, double y, double width, double height) {
        return getPosition().equals(x, y) && getSize().equals(width, height);
    }

    // endregion

    // region public getters

    public double getX() {
        return getPosition().getX();
    }

    public int getXInt() {
        // The cast truncates toward zero, so 2.9 becomes 2 and -1.7 becomes -1; the other Int
        // getters behave the same way.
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
        // Right edge is x plus width, for example x 10 and width 5 give 15.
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
        // Both edges are inclusive: with x 10 and width 5, both 10 and 15 count as inside.
        return x >= getX() && x <= getX2() && y >= getY() && y <= getY2();
    }

    public boolean isEnter(Point point) {
        return isEnter(point.getX(), point.getY());
    }

    public Layout scale(double scale) {
        // Returns a new Layout whose children are fresh objects created by its constructor; this
        // Layout is left unchanged by that construction.
        return new Layout(getPosition().scale(scale), getSize().scale(scale));
    }

    public Layout scale(Scale scale) {
        return scale(scale.get());
    }


    // endregion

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
        return (LayoutState) super.getState();
    }

    @Override
    protected ItemChanges initChanges(ItemState state, ItemState otherState) {
        return new LayoutChanges((LayoutState) state, (LayoutState) otherState);
    }

    @Override
    public LayoutChanges getChanges(ItemState state, ItemState otherState) {
        return (LayoutChanges) super.getChanges(state, otherState);
    }

    @Override
    public LayoutChanges getChanges(ItemState state) {
        return (LayoutChanges) super.getChanges(state);
    }
}

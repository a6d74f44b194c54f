/*
 * A width and height pair, each a Space that is absolute or relative. SizeState and SizeChanges
 * mirror the point classes: getState snapshots both dimensions, and getChanges(prev) compares each
 * dimension against that snapshot. Constructors and factories either fix one type for both
 * dimensions or take two ready Space values. getSize returns the size itself only when both
 * dimensions are absolute.
 */
package com.dradara.sdk.state.temp;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.StateGroup;

public class SizeSpace extends StateGroup {

    /**
     * Both dimensions at 100 with the relative type.
     */
    public static final SizeSpace RELATIVE_100 = new SizeSpace(new Space(100.0, Space.TYPE_RELATIVE), new Space(100.0, Space.TYPE_RELATIVE));

    private final Space width;
    private final Space height;

    public SizeSpace(Space width, Space height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Space turns any type other than TYPE_RELATIVE into absolute, so new SizeSpace(10, 20, 7)
     * yields an absolute 10 by 20.
     */
    public SizeSpace(double width, double height, int type) {
        this(new Space(width, type), new Space(height, type));
    }

    /**
     * Defaults both dimensions to absolute, giving the same result as SizeSpace.absolute(width,
     * height).
     */
    public SizeSpace(double width, double height) {
        this(new Space(width, Space.TYPE_ABSOLUTE), new Space(height, Space.TYPE_ABSOLUTE));
    }

    public Space getWidth() {
        return width;
    }

    public Space getHeight() {
        return height;
    }

    /**
     * Получить абсолютный размер
     *
     * @param parentSize - размер родителя
     * @return - этот размер, если обе величины абсолютные, иначе null
     */
    public SizeSpace getSize(SizeSpace parentSize) {
        if (getWidth().isAbsolute() && getHeight().isAbsolute()) {
            return this;
        }
        return null;
    }


    public class SizeState extends ContainerState {
        public final Space.SpaceState width;
        public final Space.SpaceState height;

        protected SizeState() {
            super();
            width = getWidth().getState();
            height = getHeight().getState();
        }
    }

    public class SizeChanges extends ContainerChanges {
        public final Space.SpaceChanges width;
        public final Space.SpaceChanges height;

        protected SizeChanges(SizeState s) {
            super(null, null);
            width = getWidth().getChanges(s.width);
            height = getHeight().getChanges(s.height);
        }

        @Override
        public boolean hasChanged() {
            // True when the base container reports a change or when either dimension's value or
            // type differs from its snapshot.
            return super.hasChanged() || width.hasChanged() || height.hasChanged();
        }

    }

    @Override
    protected StateContainer.ContainerState initState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public SizeState getState() {
        return new SizeState();
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState prevState, State.ItemState newState) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public SizeChanges getChanges(SizeState prevState) {
        return new SizeChanges(prevState);
    }

    /**
     * Builds a size with both dimensions relative; relative(50, 25) gives a relative width of 50
     * and a relative height of 25.
     */
    public static SizeSpace relative(double width, double height) {
        return new SizeSpace(
                new Space(width,Space.TYPE_RELATIVE),
                new Space(height, Space.TYPE_RELATIVE)
        );
    }


    public static SizeSpace absolute(double width, double height) {
        return new SizeSpace(
                new Space(width,Space.TYPE_ABSOLUTE),
                new Space(height, Space.TYPE_ABSOLUTE)
        );
    }
}

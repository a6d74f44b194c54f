/*
 * Keeps a viewport size in pixels as an Integer that starts at 1024 and that set raises to at
 * least MIN. ViewPortState copies the size as a long, and ViewPortChanges holds the difference of
 * now minus previous, where nonzero means a change.
 */
package org.cydebex.core.state;

/**
 * The size of the viewport.
 */
public class ViewPort extends State {
    /*
     * Minimum size
     */
    public static final int MIN = 360;

    /**
     * Starts at 1024; as the default too, that value stands in for null on get.
     */
    private final IntegerValue value = new IntegerValue(this, 1024, 1024);

    public Integer get() {
        return value.get();
    }

    public void set(Integer value) {
        // Values below MIN are raised: 200 becomes 360, while 800 stays 800. A null argument
        // throws NullPointerException, since Math.max unboxes it.
        this.value.set(Math.max(MIN, value));
    }

    public void set(ViewPort pixel) {
        set(pixel.get());
    }

    public class ViewPortState extends ItemState {
        public final long value;

        protected ViewPortState() {
            super();

            value = get();
        }

        public String toString() {
            return String.format("ViewPortState[%s]", value);
        }
    }

    @Override
    protected ViewPortState initState() {
        return new ViewPortState();
    }

    public ViewPortState getState() {
        return (ViewPortState) super.getState();
    }

    public class ViewPortChanges extends ItemChanges {
        public final long value;

        protected ViewPortChanges(ViewPortState now, ViewPortState pref) {
            super(now, pref);

            value = now.value - pref.value;
        }

        public boolean hasChanged() {
            return super.hasChanged() || value != 0;
        }
    }

    @Override
    protected ViewPortChanges initChanges(ItemState now, ItemState pref) {
        return new ViewPortChanges((ViewPortState) now, (ViewPortState) pref);
    }

    public ViewPortChanges getChanges(ItemState nowState, ItemState prefState) {
        return (ViewPortChanges) super.getChanges(nowState, prefState);
    }
}

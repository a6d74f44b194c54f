/*
 * Holds an integer viewport size with a default of 1024 and a lower bound of MIN. ViewPortState
 * snapshots the size, and ViewPortChanges records the old-minus-new difference for change
 * tracking.
 */
package org.cydebex.core.state;

public class ViewPort extends State {

    public final static int MIN = 360;

    private final IntegerValue mValue;

    public ViewPort() {
        mValue = new IntegerValue(this, 1024, 1024);
    }

    public Integer get() {
        return mValue.get();
    }

    public void set(Integer value) {
        // Values below MIN are raised to it: 200 becomes 360, while 1280 is kept as is.
        value = Math.max(MIN, value);
        mValue.set(value);
    }

    public void set(ViewPort item) {
        set(item.get());
    }

    public class ViewPortState extends ItemState {

        public final long value;

        protected ViewPortState() {
            super();
            // The Integer is widened to long in the snapshot.
            value = get();
        }

        @Override
        public String toString() {
            return String.format("ViewPortState[%s]", value);
        }
    }

    public class ViewPortChanges extends ItemChanges {

        public final long value;

        protected ViewPortChanges(ViewPortState oldState, ViewPortState newState) {
            super(oldState, newState);
            // Old minus new; any non-zero result counts as a change.
            value = oldState.value - newState.value;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged()
                    || value != 0;
        }
    }

    @Override
    protected ViewPortState initState() {
        return new ViewPortState();
    }

    @Override
    public ViewPortState getState() {
        return (ViewPortState) super.getState();
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new ViewPortChanges((ViewPortState) oldState, (ViewPortState) newState);
    }

    @Override
    public ViewPortChanges getChanges(ItemState oldState, ItemState newState) {
        return (ViewPortChanges) super.getChanges(oldState, newState);
    }

}

/*
 * Holds an integer viewport size that starts at 1024 and that set never lets fall below MIN.
 * Changes between two snapshots are reported as old minus new.
 */
package org.cydebex.core.state;

public class ViewPort extends State {

    public static final int MIN = 360;

    private final IntegerValue mValue;

    public ViewPort() {
        super();
        mValue = new IntegerValue(this, 1024, 1024);
    }

    public Integer get() {
        return mValue.get();
    }

    public void set(Integer value) {
        // Raises small values to the 360 floor: 200 becomes 360, while 1280 stays. The argument is
        // unboxed here, so null throws NullPointerException.
        Integer newValue = Math.max(MIN, value);
        mValue.set(newValue);
    }

    public void set(ViewPort viewPort) {
        set(viewPort.get());
    }

    @Override
    protected ViewPortState initState() {
        return new ViewPortState();
    }

    public class ViewPortState extends ItemState {
        public final long value;

        protected ViewPortState() {
            super();
            // The Integer is unboxed and widened to long for the snapshot.
            this.value = get();
        }

        @Override
        public String toString() {
            return String.format("ViewPortState[%s]", value);
        }
    }

    @Override
    public ViewPortState getState() {
        return (ViewPortState) super.getState();
    }

    public class ViewPortChanges extends ItemChanges {
        public final long value;

        protected ViewPortChanges(ViewPortState oldState, ViewPortState newState) {
            super(oldState, newState);
            // Nonzero means changed: going from 1024 to 1280 gives -256.
            this.value = oldState.value - newState.value;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged()
                    || this.value != 0;
        }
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

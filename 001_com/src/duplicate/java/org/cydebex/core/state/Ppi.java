/*
 * Holds one integer density value that defaults to 72, with a snapshot type that records it as a
 * long and a diff type that subtracts two snapshots.
 */
package org.cydebex.core.state;

public class Ppi extends State {

    private final IntegerValue dpi;

    {
        // 72 is passed as both the initial value and the default.
        dpi = new IntegerValue(this, 72, 72);
    }

    public Ppi() {
        super();
    }

    public Integer get() {
        return dpi.get();
    }

    public void set(Integer dpi) {
        this.dpi.set(dpi);
    }

    public class PpiState extends ItemState {

        /**
         * Stored as a long, so the subtraction in PpiChanges works on longs.
         */
        public final long value;

        protected PpiState() {
            super();

            this.value = get();
        }

        @Override
        public String toString() {
            return String.format("PpiState[%s]", value);
        }
    }

    public class PpiChanges extends ItemChanges {

        public final long value;

        protected PpiChanges(PpiState state, PpiState cache) {
            super(state, cache);
            // Example: a snapshot at 96 against a cached 72 gives 24; any non-zero value counts as
            // changed.
            this.value = state.value - cache.value;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || value != 0;
        }

    }

    @Override
    protected PpiState initState() {
        return new PpiState();
    }

    @Override
    public PpiState getState() {
        return (PpiState) super.getState();
    }

    @Override
    protected ItemChanges initChanges(ItemState state1, ItemState state2) {
        return new PpiChanges((PpiState) state1, (PpiState) state2);
    }

    @Override
    public PpiChanges getChanges(ItemState state1, ItemState state2) {
        return (PpiChanges) super.getChanges(state1, state2);
    }

}

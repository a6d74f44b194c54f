/*
 * Ppi wraps a single pixels-per-inch integer held in an IntegerValue, starting at 72. PpiState
 * snapshots that integer as a long, and PpiChanges reports the difference between two snapshots. A
 * change counts when the base class reports one or when the difference is non-zero.
 */
package org.cydebex.core.state;

/**
 * PPI оболочка
 *
 * PPI - (Pixels Per Inch) пиксели на дюйм
 */
public class Ppi extends State {

    private final IntegerValue mValue = new IntegerValue(this, 72, 72);

    public Integer get() {
        return mValue.get();
    }

    public void set(Integer value) {
        mValue.set(value);
    }

    //region ====== State ======

    @Override
    protected PpiState initState() {
        return new PpiState();
    }

    @Override
    public PpiState getState() {
        return (PpiState) super.getState();
    }

    @Override
    protected ItemChanges initChanges(ItemState newState, ItemState oldState) {
        return new PpiChanges((PpiState) newState, (PpiState) oldState);
    }

    @Override
    public PpiChanges getChanges(ItemState newState, ItemState oldState) {
        return (PpiChanges) super.getChanges(newState, oldState);
    }


    public class PpiState extends ItemState {
        public final long value;

        protected PpiState() {
            super();
            // Captures the live value when the snapshot is created, so later set calls do not
            // alter it.
            value = get();
        }

        @Override
        public String toString() {
            return String.format("PpiState[%s]", value);
        }
    }

    public class PpiChanges extends ItemChanges {
        public final long value;

        protected PpiChanges(PpiState newState, PpiState oldState) {
            super(newState, oldState);
            // Going from 72 to 96 yields 24, and equal snapshots yield 0.
            value = newState.value - oldState.value;
        }

        @Override
        public boolean hasChanged() {
            if (super.hasChanged()) return true;
            if (value == 0) return false;
            return true;
        }
    }
    //endregion
}

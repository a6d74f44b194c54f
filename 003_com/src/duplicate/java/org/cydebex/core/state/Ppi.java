/*
 * Holds an Integer value, starting at 72 with a default of 72, as a state that can be snapshotted
 * and compared. PpiState captures the value widened to a long. PpiChanges stores old minus new,
 * and it reports a change when that difference is nonzero or the base class reports one.
 */
package org.cydebex.core.state;

public class Ppi extends State {

    public class PpiState extends ItemState {
        public final long value;

        protected PpiState() {
            // Captured when the snapshot is built, so later set calls do not alter this snapshot.
            value = Ppi.this.get();
        }

        @Override
        public String toString() {
            return String.format("PpiState[%s]", value);
        }
    }

    public class PpiChanges extends ItemChanges {

        public final long value;

        protected PpiChanges(PpiState oldState, PpiState newState) {
            super(oldState, newState);
            // Old minus new: going from 72 to 96 gives -24, and zero means unchanged unless the
            // base class says otherwise.
            this.value = oldState.value - newState.value;
        }

        @Override
        public boolean hasChanged() {
            if (!super.hasChanged() && value == 0L) {
                return false;
            }
            return true;
        }
    }

    private final IntegerValue mValue;

    public Ppi() {
        this.mValue = new IntegerValue(this, 72, 72);
    }

    public Integer get() {
        return mValue.get();
    }

    public void set(Integer value) {
        mValue.set(value);
    }

    @Override
    protected PpiState initState() {
        return new PpiState();
    }

    @Override
    public PpiState getState_2() {
        return (PpiState) super.getState_2();
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new PpiChanges((PpiState) oldState, (PpiState) newState);
    }

    @Override
    public PpiChanges getChanges(ItemState oldState, ItemState newState) {
        return (PpiChanges) super.getChanges(oldState, newState);
    }

    @Override
    public IState.IItemState getState() {
        return getState_2();
    }

}

/*
 * Keeps a long in a LongValue owned by this container and exposes snapshot and diff types for it.
 * getState_2 delegates to getState, which casts what the parent's getState_2 returns, so the two
 * calls give the same kind of snapshot.
 */
package org.cydebex.core.state;

public class Duration extends StateContainer {

    private final LongValue mValue;

    public Duration(long duration) {
        // Created with 0 for both trailing arguments, then set to the requested value.
        mValue = new LongValue(this, 0L, 0L);
        mValue.set(duration);
    }

    public Duration() {
        this(0L);
    }

    public long getValue() {
        return mValue.get();
    }

    public long get() {
        return getValue();
    }

    public void set(long ms) {
        mValue.set(ms);
    }

    public void set(Duration from) {
        set(from.get());
    }

    public void clean() {
        // Resets to 0 through the existing value object rather than replacing it.
        mValue.set(0L);
    }

    @Override
    protected ItemState initState() {
        return new DurationState();
    }

    @Override
    public DurationState getState() {
        return (DurationState) super.getState_2();
    }

    @Override
    protected ItemChanges initChanges(ItemState aState, ItemState bState) {
        return new DurationChanges((DurationState) aState, (DurationState) bState);
    }

    @Override
    public DurationChanges getChanges(ItemState stateAfter, ItemState stateBefore) {
        return (DurationChanges) super.getChanges(stateAfter, stateBefore);
    }

    public class DurationState extends ContainerState {

        public final long value;

        protected DurationState() {
            super();
            value = getValue();
        }
    }

    public class DurationChanges extends ContainerChanges {

        public final long value;

        protected DurationChanges(DurationState ss1, DurationState ss2){
            super(ss1, ss2);
            // Signed difference, first snapshot minus second. For 1500 and 1000 it is 500.
            value = ss1.value - ss2.value;
        }

        public boolean hasChanged() {
            // A change is reported when the parent reports one or the difference is nonzero.
            if (!super.hasChanged()) {
                if (value == 0) {
                    return false;
                }
                return true;
            }
            return true;
        }
    }

    @Override
    public ItemState getState_2() {
        return getState();
    }
}

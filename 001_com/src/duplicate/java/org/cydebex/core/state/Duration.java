/*
 * Keeps a long count in a LongValue inside a StateContainer. It records snapshots whose difference
 * shows how far the count moved between two of them.
 */
package org.cydebex.core.state;

public class Duration extends StateContainer {

    private final LongValue valueHolder = new LongValue(this, 0L, 0L);

    public Duration(long value) {
        valueHolder.set(value);
    }

    public Duration() {
        this(0);
    }

    public long getValue() {
        return valueHolder.get();
    }

    public long get() {
        return getValue();
    }

    public void set(long value) {
        valueHolder.set(value);
    }

    public void set(Duration value) {
        set(value.get());
    }

    /**
     * Resets to 0 through the holder, the same path that set uses.
     */
    public void clean() {
        valueHolder.set(0L);
    }

    public class DurationState extends ContainerState {
        public final long value;

        protected DurationState() {
            this.value = Duration.this.getValue();
        }
    }

    public class DurationChanges extends ContainerChanges {
        public final long value;

        protected DurationChanges(DurationState state, DurationState prevState) {
            super(state, prevState);
            // Signed difference of the two snapshots: 1500 now against 1000 before gives 500.
            // Equal values give 0, which hasChanged reads as no change unless the container
            // reports one.
            this.value = state.value - prevState.value;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || value != 0;
        }
    }

    @Override
    protected ItemState initState() {
        return new DurationState();
    }

    @Override
    public DurationState getState() {
        // The cast relies on initState producing a DurationState.
        return (DurationState) super.getState();
    }

    @Override
    protected ItemChanges initChanges(ItemState state, ItemState prevState) {
        return new DurationChanges((DurationState) state, (DurationState) prevState);
    }

    @Override
    public DurationChanges getChanges(ItemState state, ItemState prevState) {
        return (DurationChanges) super.getChanges(state, prevState);
    }
}

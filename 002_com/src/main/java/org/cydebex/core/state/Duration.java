/*
 * State container holding a duration in milliseconds in a LongValue whose initial value and
 * default are 0. DurationState captures the value, and DurationChanges holds the difference from
 * an earlier snapshot. A change is reported when the base reports one or the difference is not
 * zero.
 */
package org.cydebex.core.state;

/**
 * A state of the time duration.
 */
public class Duration extends StateContainer {

    /**
     * Field initializers run before the constructor body, so the value exists when the constructor
     * sets it.
     */
    private final LongValue mValue = new LongValue(this, 0L, 0L);

    public Duration(long milliseconds) {
        super();
        mValue.set(milliseconds);
    }

    public Duration() {
        this(0);
    }

    public long getValue() {
        return mValue.get();
    }

    public long get() {
        return getValue();
    }

    public void set(long value) {
        mValue.set(value);
    }

    public void set(Duration state) {
        set(state.get());
    }

    /**
     * Zero data values.
     */
    public void clean() {
        mValue.set(0L);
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

        protected DurationChanges(DurationState current, DurationState previous) {
            super(current, previous);

            // Current minus previous: 1500 ms then 2000 ms gives 500, and a shrinking duration
            // gives a negative number.
            value = current.value - previous.value;
        }

        @Override
        public boolean hasChanged() {
            if (super.hasChanged()) {
                return true;
            }
            return value != 0;
        }

    }

    @Override
    protected ItemState initState() {
        return new DurationState();
    }

    @Override
    public DurationState getState() {
        return (DurationState) super.getState();
    }

    @Override
    protected ItemChanges initChanges(ItemState act, ItemState lst) {
        return new DurationChanges((DurationState) act, (DurationState) lst);
    }

    @Override
    public DurationChanges getChanges(ItemState current, ItemState last) {
        return (DurationChanges) super.getChanges(current, last);
    }
}

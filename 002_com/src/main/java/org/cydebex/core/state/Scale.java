/*
 * Scale wraps one double factor in a RangeDoubleValue whose lower bound is 0.0000001 and whose
 * upper side is open. scale multiplies a value by the factor, and unscale divides a value by it.
 * ScaleState keeps a snapshot of the factor and can unscale against that captured value.
 * ScaleChanges holds the difference between two snapshots.
 */
package org.cydebex.core.state;

/**
 * Масштаб
 */
public class Scale extends State {

    /**
     * The lower bound makes isValid reject zero and any negative factor; there is no upper bound.
     */
    private final RangeDoubleValue mValue = new RangeDoubleValue(this, 1d, 1d, 0.0000001d);

    public Scale(double value) {
        super();
        mValue.set(value);
    }

    public Scale() {
        this(0d);
    }

    public Scale(Scale scale) {
        this(scale.get());
    }

    public RangeDoubleValue getValue() {
        return mValue;
    }

    public double get() {
        return mValue.get();
    }

    public void set(double value) {
        mValue.set(value);
    }

    public void set(Scale point) {
        set(point.get());
    }

    /**
     * At factor 2, scale(5) returns 10 and unscale(10) returns 5.
     */
    public double scale(double value) {
        return get() * value;
    }

    public double unscale(double value) {
        return value / get();
    }

    @Override
    public Scale clone() {
        // Copies only the factor into a new Scale.
        return new Scale(get());
    }

    @Override
    public String toString() {
        return String.format(
                super.toString() + "[%s]",
                get());
    }

    //region ====== State ======

    @Override
    protected ScaleState initState() {
        return new ScaleState();
    }

    @Override
    public ScaleState getState() {
        return (ScaleState) super.getState();
    }

    @Override
    protected ScaleChanges initChanges(ItemState newState, ItemState oldState) {
        return new ScaleChanges((ScaleState) newState, (ScaleState) oldState);
    }

    @Override
    public ScaleChanges getChanges(ItemState newState, ItemState oldState) {
        return (ScaleChanges) super.getChanges(newState, oldState);
    }

    public class ScaleState extends ItemState {
        public final double value;

        protected ScaleState() {
            super();
            value = get();
        }

        public double unscale(double value) {
            // Divides by the factor captured in the snapshot, so later set calls do not affect it.
            return value / this.value;
        }
    }

    public class ScaleChanges extends ItemChanges {
        public final double value;

        protected ScaleChanges(ScaleState newState, ScaleState oldState) {
            super(newState, oldState);
            // Going from 2 to 1.5 yields -0.5.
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

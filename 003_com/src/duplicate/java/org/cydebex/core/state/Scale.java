/*
 * Holds one double factor in a RangeDoubleValue owned by this State, multiplies values by it with
 * scale and divides by it with unscale. ScaleState copies the factor when it is created, and
 * State.getState hands out one cached ScaleState per session. ScaleChanges stores the signed
 * difference between the factors of two snapshots.
 */
package org.cydebex.core.state;

public class Scale extends State {

    private final RangeDoubleValue mValue;

    public Scale(double scale) {
        super();
        mValue = new RangeDoubleValue(this, 1D, 1D, 1e-7D);
        mValue.set(scale);
    }

    public Scale() {
        this(0);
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

    public void set(double p) {
        mValue.set(p);
    }

    public void set(Scale p) {
        set(p.get());
    }

    public double scale(double val) {
        return val * get();
    }

    public double unscale(double val) {
        // This is the inverse of scale: with a factor of 2, scale(3) gives 6 and unscale(6) gives
        // 3.
        return val / get();
    }

    public Scale clone() {
        return new Scale(get());
    }

    public String toString() {
        return String.format(super.toString() + "[%s]", get());
    }

    public class ScaleState extends ItemState {
        public final double value;

        protected ScaleState() {
            super();
            // get() reads the enclosing Scale's factor once, so later set calls leave this
            // snapshot unchanged.
            value = get();
        }

        public double unscale(double val) {
            return val / value;
        }
    }

    public class ScaleChanges extends ItemChanges {
        public final double value;

        protected ScaleChanges(ScaleState currState, ScaleState lastState) {
            super(currState, lastState);
            // The delta is signed: a current factor of 2.0 and a last factor of 0.5 give 1.5.
            value = currState.value - lastState.value;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || value != 0;
        }
    }

    @Override
    protected ScaleState initState() {
        return new ScaleState();
    }

    @Override
    public ScaleState getState() {
        // The cast holds because initState always builds a ScaleState, and State.getState returns
        // that cached object.
        return (ScaleState) super.getState();
    }

    @Override
    protected ScaleChanges initChanges(ItemState currState, ItemState lastState) {
        return new ScaleChanges((ScaleState) currState, (ScaleState) lastState);
    }

    @Override
    public ScaleChanges getChanges(ItemState currState, ItemState lastState) {
        return (ScaleChanges) super.getChanges(currState, lastState);
    }
}

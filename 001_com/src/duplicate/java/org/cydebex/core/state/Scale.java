/*
 * Holds one scale factor in a RangeDoubleValue owned by this state and converts values by
 * multiplying or dividing by it. ScaleState snapshots the factor when the owner builds a state.
 * ScaleChanges compares two snapshots by their difference, so the base State caching can report
 * whether the factor moved between sessions.
 */
package org.cydebex.core.state;

public class Scale extends State {

    private final RangeDoubleValue rangeValue;

    public Scale(double value) {
        super();
        rangeValue = new RangeDoubleValue(this, 1d, 1d, 1E-7);
        rangeValue.set(value);
    }

    public Scale() {
        this(0);
    }

    public Scale(Scale scale) {
        this(scale.get());
    }

    public RangeDoubleValue getValue() {
        return rangeValue;
    }

    public double get() {
        return rangeValue.get();
    }

    public void set(double value) {
        rangeValue.set(value);
    }

    public void set(Scale scale) {
        this.set(scale.get());
    }

    public double scale(double value) {
        // Multiplies by the current factor, e.g. factor 2 turns 5 into 10; unscale is the inverse
        // and turns 10 back into 5.
        return value * get();
    }

    public double unscale(double value) {
        return value / get();
    }

    @Override
    public Scale clone() {
        // Copies only the factor; callbacks registered on this instance are not carried over to
        // the clone.
        return new Scale(get());
    }

    @Override
    public String toString() {
        return String.format(super.toString() + "[%s]", get());
    }

    public class ScaleState extends ItemState {
        public final double value;

        protected ScaleState() {
            super();
            // Reads the owner's factor once, so the snapshot keeps this value even if the owner
            // changes later.
            value = get();
        }

        /**
         * Divides by the snapshot's factor rather than the live one, so results stay tied to the
         * moment the state was taken.
         */
        public double unscale(double value) {
            return value / this.value;
        }
    }

    public class ScaleChanges extends ItemChanges {
        public final double value;

        protected ScaleChanges(ScaleState currState, ScaleState lastState) {
            super(currState, lastState);
            // Signed difference, e.g. current 1.5 against last 1.0 gives 0.5; any non-zero
            // difference counts as a change in hasChanged.
            this.value = currState.value - lastState.value;
        }

        public boolean hasChanged() {
            return super.hasChanged()
                    || value != 0;
        }
    }

    @Override
    protected ScaleState initState() {
        return new ScaleState();
    }

    @Override
    public ScaleState getState() {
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

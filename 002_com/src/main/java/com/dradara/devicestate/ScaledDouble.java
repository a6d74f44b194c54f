/*
 * Holds a non-negative double amount and clamps negative input to 0 on every set, including values
 * read from JSON. A snapshot captures the amount and can make a new ScaledDouble multiplied by a
 * factor; it caches the last factor and its result. A diff stores the difference between the two
 * captured amounts.
 */
package com.dradara.devicestate;

import org.cydebex.core.state.Scale;
import org.cydebex.core.state.State;
import org.cydebex.core.state.UnsignedDoubleValue;
import org.json.JSONObject;

public class ScaledDouble extends State {
    public static final String VALUE_KEY = "value";

    private final UnsignedDoubleValue amount = new UnsignedDoubleValue(this, 0.0, 0.0);

    public double get() {
        return amount.get();
    }

    /**
     * For example, set(-2.5) stores 0.0 and set(3.0) stores 3.0.
     */
    public void set(double value) {
        double lowerBound = 0.0;
        double clamped = Math.max(value, lowerBound);
        amount.set(clamped);
    }

    public void set(ScaledDouble state) {
        set(state.get());
    }

    /**
     * The amount field is initialized before this body runs, so set can write to it. A negative
     * starting value is stored as 0.0.
     */
    public ScaledDouble(double value) {
        set(value);
    }

    public class ScaledDoubleState extends ItemState {
        public final double baseValue;

        protected ScaledDoubleState() {
            super();
            // The amount is captured at construction, so later changes to the owner do not alter
            // it.
            baseValue = ScaledDouble.this.get();
        }

        // Last scale factor and its result, reused while the factor stays the same
        private Double lastScale;
        private ScaledDouble lastResult;

        /**
         * Factors are compared with Double.equals, so 0.0 and -0.0 are different keys and NaN
         * matches NaN. A hit returns the same instance as before. For example, with a base of 4.0,
         * scale(2.5) builds 10.0, a second scale(2.5) returns that same object, and scale(3.0)
         * replaces the cache.
         */
        private ScaledDouble scale(double d) {
            if (lastScale != null && lastScale.equals(d)) {
                return lastResult;
            }

            this.lastScale = d;
            this.lastResult = new ScaledDouble(this.baseValue * d);
            return lastResult;
        }

        /**
         * Uses the factor held in a Scale snapshot, which shares the same cache.
         */
        private ScaledDouble scale(Scale.ScaleState state) {
            return this.scale(state.value);
        }
    }

    public final class ScaledDoubleChanges extends ItemChanges {
        public final double delta;

        protected ScaledDoubleChanges(ScaledDoubleState oldState, ScaledDoubleState newState) {
            super(oldState, newState);
            // The delta is old minus new, so going from 5.0 to 3.0 gives 2.0.
            delta = oldState.baseValue - newState.baseValue;
        }

        @Override
        public final boolean hasChanged() {
            // The comparison is exact, so any nonzero difference counts as a change, however
            // small.
            return super.hasChanged() || (delta != 0.0d);
        }
    }

    @Override
    protected ItemState initState() {
        return new ScaledDoubleState();
    }

    @Override
    public ScaledDoubleState getState() {
        return (ScaledDoubleState) super.getState();
    }

    private ScaledDoubleChanges newChanges(ItemState oldState, ItemState newState) {
        return new ScaledDoubleChanges((ScaledDoubleState) oldState, (ScaledDoubleState) newState);
    }

    private ScaledDoubleChanges changesBetween(ItemState oldState, ItemState newState) {
        return (ScaledDoubleChanges) super.getChanges(oldState, newState);
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject json = super.toJSON();
        json.put(VALUE_KEY, get());
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // An absent key leaves the current amount. A present key is read with getDouble, which
        // throws JSONException for a non-numeric value, and the result is clamped by set.
        if (json.has(VALUE_KEY)) {
            set(json.getDouble(VALUE_KEY));
        }
    }

    @Override
    public ItemChanges getChanges(ItemState oldState, ItemState newState) {
        return (ScaledDoubleChanges) super.getChanges(oldState, newState);
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new ScaledDoubleChanges((ScaledDoubleState) oldState, (ScaledDoubleState) newState);
    }
}

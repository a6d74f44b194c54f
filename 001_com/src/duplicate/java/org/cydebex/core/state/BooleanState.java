/*
 * Holds one boolean in a BooleanValue owned by this state, exposes snapshots and diffs of it, and
 * round-trips it through JSON under the key "value". Snapshots are BooleanStateState objects built
 * from the current value, and BooleanStateChanges flags whether two snapshots differ.
 */
package org.cydebex.core.state;

import org.json.JSONObject;

public class BooleanState extends State {
    public static final String KEY_VALUE = "value";

    /**
     * Initialised before the constructor body runs, so the holder already exists when the
     * constructor calls set.
     */
    private final BooleanValue valueHolder = new BooleanValue(this, false, false);

    public BooleanState(boolean value) {
        set(value);
    }

    public BooleanState() {
        this(false);
    }

    public BooleanValue getValue() {
        return valueHolder;
    }

    public void set(boolean value) {
        valueHolder.set(value);
    }

    public void set(BooleanState value) {
        set(value.get());
    }

    public boolean get() {
        return valueHolder.get();
    }

    @Override
    public String toString() {
        return String.format("BooleanState@" + hashCode() + "[%s]", get());
    }

    public class BooleanStateState extends ItemState {
        public final boolean value;

        protected BooleanStateState() {
            this.value = BooleanState.this.get();
        }

        @Override
        public String toString() {
            return String.format("BooleanStateState@" + hashCode() + "[%s]", value);
        }
    }

    public class BooleanStateChanges extends ItemChanges {
        public final boolean value;

        protected BooleanStateChanges(BooleanStateState state, BooleanStateState prevState) {
            super(state, prevState);
            // True only when the two snapshots hold different values, for example false then true.
            this.value = state.value != prevState.value;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || value;
        }
    }

    @Override
    protected ItemState initState() {
        return new BooleanStateState();
    }

    /**
     * Builds a fresh snapshot directly instead of going through the base class getState.
     */
    @Override
    public BooleanStateState getState() {
        return new BooleanStateState();
    }

    @Override
    protected ItemChanges initChanges(ItemState state, ItemState prevState) {
        return new BooleanStateChanges((BooleanStateState) state, (BooleanStateState) prevState);
    }

    @Override
    public BooleanStateChanges getChanges(ItemState state, ItemState prevState) {
        // The cast relies on the base class returning what initChanges builds.
        return (BooleanStateChanges) super.getChanges(state, prevState);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject rst = super.toJSON();
        rst.put(KEY_VALUE, get());
        return rst;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // A missing key keeps the current value; a value that is not a boolean makes getBoolean
        // throw a JSONException.
        if (json.has(KEY_VALUE)) {
            this.set(json.getBoolean(KEY_VALUE));
        }
    }
}

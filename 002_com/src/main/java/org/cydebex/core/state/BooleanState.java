/*
 * State wrapping one BooleanValue. BooleanStateState captures the value at creation, and
 * BooleanStateChanges marks whether two such snapshots differ. toJSON and fromJSON store the value
 * under the key value alongside the base fields.
 */
package org.cydebex.core.state;

import org.json.JSONObject;

public class BooleanState extends State {

    public static final String KEY_VALUE = "value";

    private final BooleanValue mValue;

    public BooleanState(boolean value) {
        super();
        // The value starts as false with default false; the requested value is then applied
        // through set rather than passed to the constructor.
        mValue = new BooleanValue(this, false, false);
        set(value);
    }

    public BooleanState() {
        this(false);
    }

    public BooleanValue getValue() {
        return mValue;
    }

    public void set(boolean value) {
        mValue.set(value);
    }

    public void set(BooleanState state) {
        set(state.get());
    }

    public boolean get() {
        return mValue.get();
    }

    public class BooleanStateState extends ItemState {

        public final boolean value;

        protected BooleanStateState() {
            super();

            // Captured once, so later changes to the state do not alter this snapshot.
            value = get();
        }

        @Override
        public String toString() {
            return String.format("BooleanStateState@" + hashCode() + "[%s]", value);
        }
    }

    public class BooleanStateChanges extends ItemChanges {

        public final boolean value;

        protected BooleanStateChanges(BooleanStateState current, BooleanStateState previous) {
            super(current, previous);

            // True only when the two captured values differ.
            value = current.value != previous.value;
        }

        @Override
        public boolean hasChanged() {
            if (super.hasChanged()){
                return true;
            }
            return value;
        }
    }

    @Override
    protected ItemState initState() {
        return new BooleanStateState();
    }

    /**
     * Builds a new snapshot on every call, without going through the base getState.
     */
    @Override
    public BooleanStateState getState() {
        return new BooleanStateState();
    }

    @Override
    protected ItemChanges initChanges(ItemState act, ItemState lst) {
        return new BooleanStateChanges((BooleanStateState) act, (BooleanStateState) lst);
    }

    @Override
    public BooleanStateChanges getChanges(ItemState last, ItemState current) {
        // The cast expects the base to produce its changes through initChanges above.
        return (BooleanStateChanges) super.getChanges(last, current);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        json.put(KEY_VALUE, get());
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // A missing key leaves the value as it is; org.json getBoolean accepts booleans and the
        // strings true and false, and throws JSONException otherwise.
        if (json.has(KEY_VALUE)) {
            boolean val = json.getBoolean(KEY_VALUE);
            set(val);
        }
    }

    @Override
    public String toString() {
        return String.format("BooleanState@" + hashCode() + "[%s]", get());
    }
}

/*
 * Wraps one boolean in a BooleanValue owned by this state and adds snapshot and diff types plus
 * JSON persistence under the key value. Snapshots read the current boolean when built, and diffs
 * compare two such snapshots field by field.
 */
package org.cydebex.core.state;

import org.json.JSONObject;

/**
 * Boolean primitive container.
 */
public class BooleanState extends State {

    public static final String KEY_VALUE = "value";

    private final BooleanValue mValue;

    public BooleanState(boolean value) {
        // The value object must exist before set runs, because set delegates to it. It is created
        // with this state as owner and false for both trailing arguments.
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

    @Override
    public String toString() {
        // The hash code is concatenated into the pattern itself, so only the single %s is filled,
        // by get().
        return String.format("BooleanState@" + hashCode() + "[%s]", get());
    }

    @Override
    protected State.ItemState initState() {
        return new BooleanStateState();
    }

    @Override
    public BooleanStateState getState_2() {
        // Builds a new snapshot on every call rather than going through the parent's getState_2.
        return new BooleanStateState();
    }

    @Override
    protected ItemChanges initChanges(ItemState aState, ItemState bState) {
        // Both arguments are cast, so snapshots of another state type fail here with
        // ClassCastException.
        return new BooleanStateChanges((BooleanStateState) aState, (BooleanStateState) bState);
    }

    @Override
    public BooleanStateChanges getChanges(ItemState stateAfter, ItemState stateBefore) {
        return (BooleanStateChanges) super.getChanges(stateAfter, stateBefore);
    }

    public class BooleanStateState extends State.ItemState {
        public final boolean value;

        protected BooleanStateState() {
            super();
            value = get();
        }

        @Override
        public String toString() {
            return String.format("BooleanStateState@" + hashCode() + "[%s]", this.value);
        }
    }

    public class BooleanStateChanges extends State.ItemChanges {

        public final boolean value;

        protected BooleanStateChanges(BooleanStateState ss1, BooleanStateState ss2){
            super(ss1, ss2);
            // True when the two snapshots hold different booleans. It does not hold either
            // boolean.
            value = ss1.value != ss2.value;
        }

        public boolean hasChanged() {
            if (!super.hasChanged()) {
                if (value) {
                    return true;
                }
                return false;
            }
            return true;
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject r = super.toJSON();
        r.put(KEY_VALUE, get());
        return r;
    }

    @Override
    public void fromJSON(JSONObject i) {
        // Parent fields are read first. A missing key leaves the current boolean untouched, and a
        // value getBoolean cannot read as a boolean makes it throw JSONException.
        super.fromJSON(i);
        if (i.has(KEY_VALUE))
            set(i.getBoolean(KEY_VALUE));
    }

    @Override
    public IState.IItemState getState(){
        return getState_2();
    }
}

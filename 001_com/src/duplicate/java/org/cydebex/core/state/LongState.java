/*
 * Holds one nullable Long as a state item, with a snapshot type, a diff type and JSON persistence
 * under a key chosen at construction. The value lives in a LongValue that is given this state as
 * its owner. getState captures the current value in a LongItemState, and getChanges compares two
 * such snapshots for equality. toJSON and fromJSON write and read the value under jsonKey.
 */
package org.cydebex.core.state;

import org.cydebex.core.utils.ObjectUtils;
import org.json.JSONObject;

public class LongState extends State {

    public static final String DEF_KEY_VALUE = "value";

    /**
     * The same key is used for writing and reading, so a state saved with one key is only restored
     * by a LongState built with that key.
     */
    private final String jsonKey;
    private final LongValue longValue;

    public LongState(String jsonKey, Long value, Long defValue) {
        super();
        this.jsonKey = jsonKey;
        longValue = new LongValue(this, value, defValue);
    }

    public LongState(Long value, Long defValue) {
        this(DEF_KEY_VALUE, value, defValue);
    }

    public LongState(Long value) {
        this(DEF_KEY_VALUE, value, null);
    }

    public LongState() {
        this(DEF_KEY_VALUE, null, null);
    }

    public boolean isNull() {
        return longValue.get() == null;
    }

    public Long get() {
        return longValue.get();
    }

    public long getZeroIfNull() {
        // A null value maps to 0, so a LongState() reads null from get() but 0 here.
        return isNull() ? 0 : get();
    }

    public void set(Long value) {
        longValue.set(value);
    }

    public class LongItemChanges extends ItemChanges {

        private final boolean changed;

        protected LongItemChanges(LongItemState state1, LongItemState state2) {
            super(state1, state2);
            // Computed once from the two snapshots, so later calls to set do not alter an existing
            // changes object.
            changed = !ObjectUtils.equal(state1.value, state2.value);
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged()
                    || changed;
        }
    }

    public class LongItemState extends ItemState {
        public final Long value;

        protected LongItemState() {
            super();
            this.value = get();
        }

        @Override
        public String toString() {
            return String.format("LongState[%s]", value);
        }
    }

    @Override
    protected ItemState initState() {
        return new LongItemState();
    }

    @Override
    protected ItemChanges initChanges(ItemState state1, ItemState state2) {
        // Both snapshots must come from this class's initState; any other ItemState type fails the
        // cast.
        return new LongItemChanges((LongItemState) state1, (LongItemState) state2);
    }

    @Override
    public LongItemState getState() {
        return (LongItemState) super.getState();
    }

    @Override
    public LongItemChanges getChanges(ItemState state1, ItemState state2) {
        return (LongItemChanges) super.getChanges(state1, state2);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject res = super.toJSON();
        // get() returns a Long, so this resolves to put(String, Object); with org.json a null
        // value removes the key instead of writing it.
        res.put(jsonKey, get());
        return res;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);

        // An absent key leaves the current value alone, so a value saved as null does not reset a
        // non-null value when read back.
        if (json.has(jsonKey)) {
            set(json.getLong(jsonKey));
        }
    }
}

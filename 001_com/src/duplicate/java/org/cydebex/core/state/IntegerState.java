/*
 * Holds a nullable Integer in an IntegerValue with an optional minValue, snapshots and diffs it,
 * and stores it in JSON under a per-instance key that defaults to "value". The single-value
 * constructor is protected, so outside code passes either no arguments or a value together with a
 * minimum.
 */
package org.cydebex.core.state;

import org.cydebex.core.utils.ObjectUtils;
import org.json.JSONObject;

public class IntegerState extends State {
    public static final String DEF_KEY_VALUE = "value";

    private final IntegerValue valueHolder;
    private final String key;

    public IntegerState(String key, Integer value, Integer minValue) {
        this.key = key;
        valueHolder = new IntegerValue(this, value, minValue);
    }

    public IntegerState(Integer value, Integer minValue) {
        this(DEF_KEY_VALUE, value, minValue);
    }

    protected IntegerState(Integer value) {
        this(DEF_KEY_VALUE, value, null);
    }

    public IntegerState() {
        this(DEF_KEY_VALUE, null, null);
    }

    public boolean isNull() {
        return valueHolder.get() == null;
    }

    public Integer get() {
        return valueHolder.get();
    }

    public int getZeroIfNull() {
        return isNull() ? 0 : get();
    }

    public void set(Integer value) {
        valueHolder.set(value);
    }

    public class IntegerItemState extends ItemState {
        public final Integer value;

        protected IntegerItemState() {
            this.value = IntegerState.this.get();
        }

        @Override
        public String toString() {
            return String.format("IntegerState[%s]", this.value);
        }
    }

    public class IntegerItemChanges extends ItemChanges {
        private final boolean changed;

        protected IntegerItemChanges(IntegerItemState state, IntegerItemState prevState) {
            super(state, prevState);
            // Compares through ObjectUtils.equal, because != on boxed Integers would check
            // identity instead of value.
            this.changed = !ObjectUtils.equal(state.value, prevState.value);
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || changed;
        }
    }

    @Override
    protected ItemState initState() {
        return new IntegerItemState();
    }

    @Override
    protected ItemChanges initChanges(ItemState state, ItemState prevState) {
        return new IntegerItemChanges((IntegerItemState) state, (IntegerItemState) prevState);
    }

    @Override
    public IntegerItemState getState() {
        // The cast relies on initState building an IntegerItemState.
        return (IntegerItemState) super.getState();
    }

    @Override
    public IntegerItemChanges getChanges(ItemState state, ItemState prevState) {
        return (IntegerItemChanges) super.getChanges(state, prevState);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject rst = super.toJSON();
        // With a null value, JSONObject.put removes the key rather than writing null.
        rst.put(key, get());
        return rst;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // Any exception from reading or setting the value is caught and dropped, so a missing or
        // unreadable entry leaves the current value in place.
        try {
            if (json.has(key)) {
                this.set(json.getInt(key));
            }
        } catch (Exception e) {
        }
    }
}

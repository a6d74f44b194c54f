/*
 * Holds a nullable Double in a DoubleValue with an optional minValue, snapshots it as
 * DoubleItemState and compares snapshots in DoubleItemChanges. The value is read from and written
 * to JSON under a key chosen per instance, "value" by default.
 */
package org.cydebex.core.state;

import org.cydebex.core.utils.ObjectUtils;
import org.json.JSONObject;

public class DoubleState extends State {
    public static final String DEF_KEY_VALUE = "value";

    private final DoubleValue valueHolder;
    /**
     * JSON key used by both toJSON and fromJSON; writer and reader must use the same one.
     */
    private final String key;

    public DoubleState(String key, Double value, Double minValue) {
        this.key = key;
        valueHolder = new DoubleValue(this, value, minValue);
    }

    public DoubleState(Double value, Double minValue) {
        this(DEF_KEY_VALUE, value, minValue);
    }

    public DoubleState(Double value) {
        this(DEF_KEY_VALUE, value, null);
    }

    public DoubleState() {
        this(DEF_KEY_VALUE, null, null);
    }

    public boolean isNull() {
        return valueHolder.get() == null;
    }

    public Double get() {
        return valueHolder.get();
    }

    /**
     * Treats a null value as 0, so callers that need a primitive never unbox null.
     */
    public double getZeroIfNull() {
        return isNull() ? 0 : get();
    }

    public void set(Double value) {
        valueHolder.set(value);
    }

    public class DoubleItemState extends ItemState {
        public final Double value;

        protected DoubleItemState() {
            value = DoubleState.this.get();
        }

        @Override
        public String toString() {
            return String.format("DoubleState[%s]", value);
        }
    }

    public class DoubleItemChanges extends ItemChanges {
        private final boolean changed;

        protected DoubleItemChanges(DoubleItemState state, DoubleItemState prevState) {
            super(state, prevState);
            // Compares through ObjectUtils.equal, because != on two boxed Doubles would compare
            // identity rather than value.
            this.changed = !ObjectUtils.equal(state.value, prevState.value);
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || changed;
        }
    }

    @Override
    protected ItemState initState() {
        return new DoubleItemState();
    }

    @Override
    protected ItemChanges initChanges(ItemState state, ItemState prevState) {
        return new DoubleItemChanges((DoubleItemState) state, (DoubleItemState) prevState);
    }

    @Override
    public DoubleItemState getState() {
        // The cast relies on initState building a DoubleItemState.
        return (DoubleItemState) super.getState();
    }

    @Override
    public DoubleItemChanges getChanges(ItemState state, ItemState prevState) {
        return (DoubleItemChanges) super.getChanges(state, prevState);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject rst = super.toJSON();
        // A null value goes through JSONObject.put(String, Object), which removes the key, so a
        // later fromJSON leaves the value as it was.
        rst.put(key, get());
        return rst;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        if (json.has(key)) {
            // getDouble throws JSONException when the stored entry is neither a number nor a
            // numeric string.
            this.set(json.getDouble(key));
        }
    }
}

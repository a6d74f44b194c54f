/*
 * State holding one nullable Double, written to and read from JSON under a configurable key that
 * defaults to value. DoubleItemState captures the value at creation, and DoubleItemChanges flags a
 * change when ObjectUtils.equal reports the two captured values unequal.
 */
package org.cydebex.core.state;

import org.cydebex.core.utils.ObjectUtils;
import org.json.JSONObject;

public class DoubleState extends State {

    public static final String DEF_KEY_VALUE = "value";

    /**
     * JSON key used by toJSON and fromJSON; the constructors without a key use DEF_KEY_VALUE.
     */
    private final String mKey;
    private final DoubleValue mValue;

    public DoubleState(String key, Double value, Double defaultValue) {
        super();
        mKey = key;
        mValue = new DoubleValue(this, value, defaultValue);
    }

    public DoubleState(Double value, Double defaultValue) {
        this(DEF_KEY_VALUE, value, defaultValue);
    }

    public DoubleState(Double value) {
        this(DEF_KEY_VALUE, value, null);
    }

    public DoubleState() {
        this(DEF_KEY_VALUE, null, null);
    }

    public boolean isNull() {
        return mValue.get() == null;
    }

    public Double get() {
        return mValue.get();
    }

    /**
     * A null value reads as 0 here, while get returns null.
     */
    public double getZeroIfNull() {
        return isNull() ? 0 : get();
    }

    public void set(Double value) {
        mValue.set(value);
    }

    public class DoubleItemState extends ItemState {

        public final Double value;

        protected DoubleItemState() {
            super();

            value = get();
        }

        @Override
        public String toString() {
            return String.format("DoubleState[%s]", value);
        }
    }

    public class DoubleItemChanges extends ItemChanges {

        private final boolean mValueChanged;

        protected DoubleItemChanges(DoubleItemState current, DoubleItemState previous) {
            super(current, previous);

            mValueChanged = !ObjectUtils.equal(current.value, previous.value);
        }

        @Override
        public boolean hasChanged() {
            if (super.hasChanged()){
                return true;
            }
            return mValueChanged;
        }
    }

    @Override
    protected ItemState initState() {
        return new DoubleItemState();
    }

    @Override
    protected ItemChanges initChanges(ItemState act, ItemState lst) {
        return new DoubleItemChanges((DoubleItemState) act, (DoubleItemState) lst);
    }

    @Override
    public DoubleItemState getState() {
        // The cast expects the base snapshot to come from initState, which builds a
        // DoubleItemState.
        return (DoubleItemState) super.getState();
    }

    @Override
    public DoubleItemChanges getChanges(ItemState last, ItemState current) {
        return (DoubleItemChanges) super.getChanges(last, current);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        // With org.json, a null value removes the key, so a null state writes no field, and
        // reading that JSON back leaves the target's value unchanged.
        json.put(mKey, get());
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // getDouble accepts numbers and numeric strings and throws JSONException for anything
        // else.
        if (json.has(mKey)) {
            set(json.getDouble(mKey));
        }
    }

}

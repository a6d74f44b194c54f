/*
 * Holds a nullable Double under a JSON key chosen at construction, value by default, and adds
 * snapshot and diff types. Snapshots copy the boxed value when built. Diffs compare two snapshots
 * with ObjectUtils.equal. toJSON and fromJSON use the same key, so a state reads back only what
 * was written under that key.
 */
package org.cydebex.core.state;

import org.cydebex.core.utils.ObjectUtils;
import org.json.JSONObject;

/**
 * Double primitive container.
 */
public class DoubleState extends State {

    public static final String DEF_KEY_VALUE = "value";
    private final String mKey;
    private final DoubleValue mValue;

    public DoubleState(String key, Double value, Double dfault) {
        mKey = key;
        // value and dfault go straight to DoubleValue. How the default is applied is decided
        // there.
        mValue = new DoubleValue(this, value, dfault);
    }

    public DoubleState(Double value, Double dfault) {
        this(DEF_KEY_VALUE, value, dfault);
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

    public double getZeroIfNull() {
        // A null value maps to 0; any other value is unboxed.
        return isNull() ? 0 : get();
    }

    public void set(Double value) {
        mValue.set(value);
    }

    @Override
    protected ItemState initState() {
        return new DoubleItemState();
    }

    @Override
    protected ItemChanges initChanges(ItemState aState, ItemState bState) {
        // Both arguments are cast, so snapshots of another type fail with ClassCastException.
        return new DoubleItemChanges((DoubleItemState) aState, (DoubleItemState) bState);
    }

    @Override
    public DoubleItemState getState_2() {
        // Casts the parent's snapshot, which is expected to be the one initState builds.
        return (DoubleItemState) super.getState_2();
    }

    @Override
    public DoubleItemChanges getChanges(ItemState stateAfter, ItemState stateBefore) {
        return (DoubleItemChanges) super.getChanges(stateAfter, stateBefore);
    }

    public class DoubleItemState extends State.ItemState {

        public final Double value;

        protected DoubleItemState() {
            super();
            value = get();
        }

        @Override
        public String toString() {
            return String.format("DoubleState[%s]", this.value);
        }
    }

    public class DoubleItemChanges extends State.ItemChanges {

        private final boolean mValueChanged;

        protected DoubleItemChanges(DoubleItemState ss1, DoubleItemState ss2){
            super(ss1, ss2);
            // The flag is true when ObjectUtils.equal says the two snapshot values differ.
            mValueChanged = !ObjectUtils.equal(ss1.value, ss2.value);
        }

        public boolean hasChanged() {
            if (!super.hasChanged()) {
                if (mValueChanged) {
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
        // get() returns a Double, so this resolves to put(String, Object). In org.json, a null
        // there removes the key instead of storing it.
        r.put(mKey, get());
        return r;
    }

    @Override
    public void fromJSON(JSONObject i) {
        super.fromJSON(i);
        // getDouble throws JSONException when the key holds something that is not numeric, and
        // nothing in this method catches it.
        if (i.has(mKey))
            set(i.getDouble(mKey));
    }

    @Override
    public IState.IItemState getState(){
        return getState_2();
    }
}

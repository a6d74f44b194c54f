/*
 * Holds a nullable Integer under a JSON key chosen at construction, value by default, with
 * snapshot and diff types. Snapshots copy the boxed value when built, and diffs compare two of
 * them with ObjectUtils.equal. Reading from JSON swallows any error while fetching the key, so
 * malformed input leaves the current value in place.
 */
package org.cydebex.core.state;

import org.cydebex.core.utils.ObjectUtils;
import org.json.JSONObject;

/**
 * Integer primitive container.
 */
public class IntegerState extends State {

    public static final String DEF_KEY_VALUE = "value";
    private final String mKey;
    private final IntegerValue mValue;

    public IntegerState(String key, Integer value, Integer dfault) {
        mKey = key;
        // value and dfault go straight to IntegerValue. How the default is applied is decided
        // there.
        mValue = new IntegerValue(this, value, dfault);
    }

    public IntegerState(Integer value, Integer dfault) {
        this(DEF_KEY_VALUE, value, dfault);
    }

    /**
     * This is the only protected constructor, so it is reachable just from subclasses and the
     * package.
     */
    protected IntegerState(Integer value) {
        this(DEF_KEY_VALUE, value, null);
    }

    public IntegerState() {
        this(DEF_KEY_VALUE, null, null);
    }

    public boolean isNull() {
        return mValue.get() == null;
    }

    public Integer get() {
        return mValue.get();
    }

    public int getZeroIfNull() {
        // A null value maps to 0; any other value is unboxed.
        return isNull() ? 0 : get();
    }

    public void set(Integer value) {
        mValue.set(value);
    }

    @Override
    protected ItemState initState() {
        return new IntegerItemState();
    }

    @Override
    protected ItemChanges initChanges(ItemState aState, ItemState bState) {
        // Both arguments are cast, so snapshots of another type fail with ClassCastException.
        return new IntegerItemChanges((IntegerItemState) aState, (IntegerItemState) bState);
    }

    @Override
    public IntegerItemState getState_2() {
        return (IntegerItemState) super.getState_2();
    }

    @Override
    public IntegerItemChanges getChanges(ItemState stateAfter, ItemState stateBefore) {
        return (IntegerItemChanges) super.getChanges(stateAfter, stateBefore);
    }

    public class IntegerItemState extends State.ItemState {

        public final Integer value;

        protected IntegerItemState() {
            super();
            value = get();
        }

        @Override
        public String toString() {
            return String.format("IntegerState[%s]", this.value);
        }
    }

    public class IntegerItemChanges extends ItemChanges {

        private final boolean mValueChanged;

        protected IntegerItemChanges(IntegerItemState ss1, IntegerItemState ss2){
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
        // get() returns an Integer, so this resolves to put(String, Object). In org.json, a null
        // there removes the key.
        r.put(mKey, get());
        return r;
    }

    @Override
    public void fromJSON(JSONObject i) {
        // Parent fields are applied before the integer is read, so they stay applied even when the
        // integer read fails.
        super.fromJSON(i);
        try {
            if (i.has(mKey))
                set(i.getInt(mKey));
        } catch (Exception ignore) {
            // not a valid integer: keep the current value
        }
    }

    @Override
    public IState.IItemState getState(){
        return getState_2();
    }
}

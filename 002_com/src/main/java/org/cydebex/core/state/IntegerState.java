/*
 * Wraps a single nullable Integer as a state node: the value lives in an IntegerValue owned by
 * this state, IntegerItemState freezes it into a snapshot, and IntegerItemChanges compares two
 * snapshots. The initState and initChanges overrides hand these types to the base class, and
 * getState and getChanges cast the results back to them. toJSON and fromJSON store the value under
 * mKey, which defaults to "value".
 */
package org.cydebex.core.state;

import org.cydebex.core.utils.ObjectUtils;
import org.json.JSONObject;

public class IntegerState extends State {

    /**
     * Ключ по которому будет идентифицировано состояние в JSON объекте
     */
    public static final String DEF_KEY_VALUE = "value";

    /**
     * JSON key used by both toJSON and fromJSON, fixed at construction, so saved data reads back
     * only into a state built with the same key.
     */
    private final String mKey;

    public IntegerState(String key, Integer value, Integer defValue) {
        mKey = key;
        mValue = new IntegerValue(this, value, defValue);
    }

    public IntegerState(Integer value, Integer defValue) {
        this(DEF_KEY_VALUE, value, defValue);
    }

    protected IntegerState(Integer value) {
        this(DEF_KEY_VALUE, value, null);
    }

    public IntegerState() {
        this(DEF_KEY_VALUE, null, null);
    }

    private final IntegerValue mValue;

    public boolean isNull() {
        return (mValue.get() == null);
    }

    public Integer get() {
        return mValue.get();
    }

    /**
     * Turns null into 0 before unboxing, so the unboxing NullPointerException cannot happen here;
     * a stored 0 and a null both give 0.
     */
    public int getZeroIfNull() {
        if (isNull()) {
            return 0;
        }
        return get();
    }

    public void set(Integer value) {
        mValue.set(value);
    }

    // region Class ItemState

    public class IntegerItemState extends ItemState {

        public final Integer value;

        protected IntegerItemState() {
            // Copies the enclosing state's current value when the snapshot is built, so later set
            // calls do not alter it.
            value = get();
        }

        @Override
        public String toString() {
            return String.format("IntegerState[%s]", value);
        }

    }

    // endregion

    // region Class ItemChanges

    public class IntegerItemChanges extends ItemChanges {

        private final boolean mValueChanged;


        protected IntegerItemChanges(IntegerItemState state, IntegerItemState otherState) {
            super(state, otherState);

            // Computed once from the two snapshots and never updated afterwards.
            mValueChanged = !ObjectUtils.equal(state.value, otherState.value);
        }

        @Override
        public boolean hasChanged() {
            if (super.hasChanged() || mValueChanged) {
                return true;
            }

            return false;
        }
    }

    // endregion


    // region public methods

    @Override
    protected ItemState initState() {
        return new IntegerItemState();
    }

    @Override
    protected ItemChanges initChanges(ItemState state, ItemState otherState) {
        return new IntegerItemChanges((IntegerItemState) state, (IntegerItemState) otherState);
    }

    @Override
    public IntegerItemState getState() {
        return (IntegerItemState) super.getState();
    }

    @Override
    public IntegerItemChanges getChanges(ItemState state, ItemState otherState) {
        return (IntegerItemChanges) super.getChanges(state, otherState);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();

        // With org.json a null value removes the key instead of writing it, so a null state writes
        // no entry and fromJSON then leaves the target's value as it was.
        json.put(mKey, get());

        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);

        try {
            if (json.has(mKey)) {
                set(json.getInt(mKey));
            }

        } catch (Exception e) {
            // невалидное значение игнорируется
        }
    }

    // endregion

}

/*
 * Wraps a single nullable Long as a state node: a LongValue owned by this state holds the value,
 * LongItemState freezes it as a snapshot, and LongItemChanges compares two snapshots. The
 * initState and initChanges overrides hand these types to the base class, and getState and
 * getChanges cast the results back to them. The value is read and written as JSON under mKey, by
 * default "value".
 */
package org.cydebex.core.state;

import org.cydebex.core.utils.ObjectUtils;
import org.json.JSONObject;

public class LongState extends State {

    /**
     * Ключ по которому будет идентифицировано состояние в JSON объекте
     */
    public static final String DEF_KEY_VALUE = "value";

    private final String mKey;

    public LongState(String key, Long value, Long defValue) {
        mKey = key;
        mValue = new LongValue(this, value, defValue);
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

    private final LongValue mValue;

    public boolean isNull() {
        return (mValue.get() == null);
    }

    public Long get() {
        return mValue.get();
    }

    /**
     * Null maps to 0 before unboxing, so a stored 0 and a null cannot be told apart here.
     */
    public long getZeroIfNull() {
        if (isNull()) {
            return 0;
        }
        return get();
    }

    public void set(Long value) {
        mValue.set(value);
    }

    // region Class ItemState

    public class LongItemState extends ItemState {

        public final Long value;

        protected LongItemState() {
            // Copies the enclosing state's current value, so later set calls leave this snapshot
            // unchanged.
            value = get();
        }

        @Override
        public String toString() {
            return String.format("LongState[%s]", value);
        }

    }

    // endregion

    // region Class ItemChanges

    public class LongItemChanges extends ItemChanges {

        private final boolean mValueChanged;


        protected LongItemChanges(LongItemState state, LongItemState otherState) {
            super(state, otherState);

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
        return new LongItemState();
    }

    @Override
    protected ItemChanges initChanges(ItemState state, ItemState otherState) {
        return new LongItemChanges((LongItemState) state, (LongItemState) otherState);
    }

    @Override
    public LongItemState getState() {
        return (LongItemState) super.getState();
    }

    @Override
    public LongItemChanges getChanges(ItemState state, ItemState otherState) {
        return (LongItemChanges) super.getChanges(state, otherState);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();

        // org.json drops the key when the value is null, so a null state writes nothing under
        // mKey.
        json.put(mKey, get());

        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);

        // A missing key leaves the value unchanged; a value that getLong cannot convert throws
        // JSONException, which is not caught here.
        if (json.has(mKey)) {
            set(json.getLong(mKey));
        }
    }

    // endregion

}

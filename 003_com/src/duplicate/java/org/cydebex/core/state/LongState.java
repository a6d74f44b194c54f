/*
 * Wraps a nullable Long, held in a LongValue together with a default, as a state that can be
 * snapshotted, compared and stored in JSON under a key chosen at construction. getState_2 yields a
 * LongItemState that captures the current value. getChanges on two such snapshots builds a
 * LongItemChanges, which reports a change when the base class does or when ObjectUtils.equal finds
 * the two captured values different. toJSON and fromJSON add this value on top of whatever the
 * base class writes or reads.
 */
package org.cydebex.core.state;

import org.cydebex.core.utils.ObjectUtils;
import org.json.JSONObject;

public class LongState extends State {

    public class LongItemState extends ItemState {
        public final Long value;

        protected LongItemState() {
            // Captured through the outer state's get when the snapshot is built, so later set
            // calls do not alter it.
            value = LongState.this.get();
        }

        @Override
        public String toString() {
            return String.format("LongState[%s]", value);
        }
    }

    public class LongItemChanges extends ItemChanges {

        private final boolean mValueChanged;

        protected LongItemChanges(LongItemState oldState, LongItemState newState) {
            super(oldState, newState);
            // Computed once from the two captured values, so the result does not follow later
            // edits to the live state.
            this.mValueChanged = !ObjectUtils.equal(oldState.value, newState.value);
        }

        @Override
        public boolean hasChanged() {
            if (!super.hasChanged() && !mValueChanged) {
                return false;
            }
            return true;
        }
    }

    public static final String DEF_KEY_VALUE = "value";

    private final LongValue mValue;
    private final String mKey;

    /**
     *
     * @param key свойства значения в JSON
     * @param value значение
     */
    public LongState(String key, Long value, Long defValue) {
        this.mKey = key;
        this.mValue = new LongValue(this, value, defValue);
    }

    public LongState(Long value, Long defValue) {
        this(DEF_KEY_VALUE, value, defValue);
    }

    public LongState(Long value) {
        this(value, null);
    }

    public LongState() {
        this(null, null);
    }

    public boolean isNull() {
        return mValue.get() == null;
    }

    public Long get() {
        return mValue.get();
    }

    /**
     * Lets callers do arithmetic without unboxing a null; an empty state reads as 0.
     */
    public long getZeroIfNull() {
        if (isNull()){
            return 0L;
        }
        return get();
    }

    public void set(Long value) {
        mValue.set(value);
    }

    @Override
    protected ItemState initState() {
        return new LongItemState();
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new LongItemChanges((LongItemState) oldState, (LongItemState) newState);
    }

    @Override
    public LongItemState getState_2() {
        return (LongItemState) super.getState_2();
    }

    @Override
    public LongItemChanges getChanges(ItemState oldState, ItemState newState) {
        return (LongItemChanges) super.getChanges(oldState, newState);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        // Written under the key given to the constructor, which is DEF_KEY_VALUE unless another
        // key was passed.
        json.put(mKey, get());
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);

        // A missing key leaves the current value untouched; getLong returns a primitive, so this
        // path never sets the value to null.
        if (json.has(mKey)) {
            set(json.getLong(mKey));
        }
    }

    @Override
    public IState.IItemState getState() {
        return getState_2();
    }
}

/*
 * Holds a numeric local id in one long value, with 0 meaning no id, and snapshots and diffs it.
 * Only positive ids are written to or read from JSON, so 0 and negative ids never round-trip. The
 * snapshot copies the id into a primitive field, and the diff flags a change when the two
 * snapshots' ids differ.
 */
package com.dradara.devicestate;

import org.cydebex.core.state.LongValue;
import org.cydebex.core.state.State;
import org.json.JSONObject;

public class LocalId extends State {
    public static final String LOCAL_ID_KEY = "localId";

    private final LongValue value = new LongValue(this, 0L, 0L);

    public Long get() {
        return value.get();
    }

    public void set(Long value) {
        this.value.set(value);
    }

    /**
     * This is true only for a non-null id above zero.
     */
    private boolean hasPositiveId() {
        return this.get() != null && this.get() > 0L;
    }

    /**
     * A null id is read as 0.
     */
    public long getZeroIfNull() {
        return this.get() != null ? this.get() : 0L;
    }

    /**
     * Maps 0 back to null, which reverses getZeroIfNull for the no-id case.
     */
    public Long getNullOfZero() {
        return value.get() != 0L ? value.get() : null;
    }

    @Override
    protected ItemState initState() {
        return new LocalIdState();
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new LocalIdChanges((LocalIdState) oldState, (LocalIdState) newState);
    }

    @Override
    public LocalIdState getState() {
        return (LocalIdState) super.getState();
    }

    public LocalIdChanges newChanges(ItemState oldState, ItemState newState) {
        return (LocalIdChanges) super.getChanges(oldState, newState);
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject json = super.toJSON();
        // Ids of 0 or below are left out, so the key is absent when no id is set.
        if (this.get() > 0L) {
            json.put(LOCAL_ID_KEY, this.get());
        }
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // A missing key or a non-positive stored id leaves the current value as it is. For
        // example, {"localId": -5} changes nothing.
        if (json.has(LOCAL_ID_KEY)) {
            final long id = json.getLong(LOCAL_ID_KEY);
            if (id > 0L) {
                this.set(id);
            }
        }
    }

    @Override
    public ItemChanges getChanges(ItemState oldState, ItemState newState) {
        return this.newChanges(oldState, newState);
    }

    public class LocalIdState extends ItemState {
        /**
         * The id is unboxed from get() at construction, so later set calls do not change this
         * snapshot.
         */
        public final long localId;

        protected LocalIdState() {
            super();
            localId = LocalId.this.get();
        }
    }

    public class LocalIdChanges
            extends ItemChanges {
        private final boolean idChanged;

        protected LocalIdChanges(LocalIdState oldState, LocalIdState newState) {
            super(oldState, newState);
            // The comparison is on primitives, so two equal ids never count as a change.
            this.idChanged = oldState.localId != newState.localId;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || this.idChanged;
        }
    }
}

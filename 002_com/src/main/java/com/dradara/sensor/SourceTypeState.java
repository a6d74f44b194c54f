/*
 * Holds one SourceType, null at the start, as a state object with snapshots, change detection and
 * JSON conversion. getState yields a SourceTypeSnapshot that copies the current value, and
 * SourceTypeChanges marks a change when two snapshots hold different values. toJSON writes the
 * type under "value" through SourceCategoryAttr.nameOf, and fromJSON reads it back through typeOf
 * only when that key is present. set replaces the value without raising a change event.
 */
package com.dradara.sensor;

import com.dradara.model.attr.SourceCategoryAttr;
import com.dradara.sdk.SourceType;

import java.util.Objects;

import org.cydebex.core.state.State;
import org.json.JSONObject;

/**
 * State holding a single {@link SourceType} value.
 */
public class SourceTypeState extends State {

    private static final String VALUE_KEY = "value";

    private SourceType sourceType;

    public SourceTypeState() {
        sourceType = null;
    }

    public SourceType get() {
        return sourceType;
    }

    public void set(SourceType newType) {
        // Reference comparison; setting the value it already holds returns early.
        if (sourceType == newType) {
            return;
        }
        sourceType = newType;
    }

    public void set(SourceTypeState model) {
        this.set(model.get());
    }

    public class SourceTypeSnapshot extends ItemState {
        public final SourceType sourceType;

        protected SourceTypeSnapshot() {
            // Takes the value as it is when the snapshot is built, so later set calls do not alter
            // it.
            sourceType = SourceTypeState.this.sourceType;
        }
    }

    @Override
    protected ItemState initState() {
        return new SourceTypeSnapshot();
    }

    /**
     * Immutable snapshot taken from the live mutable state.
     */
    @Override
    public SourceTypeSnapshot getState() {
        return (SourceTypeSnapshot) super.getState();
    }

    public final class SourceTypeChanges extends ItemChanges {
        public final boolean changed;

        protected SourceTypeChanges(SourceTypeSnapshot currState, SourceTypeSnapshot lastState) {
            super(currState, lastState);
            // Objects.equals treats two nulls as equal and a null against a value as a change.
            changed = !Objects.equals(currState.sourceType, lastState.sourceType);
        }

        @Override
        public final boolean hasChanged() {
            return super.hasChanged() || changed;
        }
    }

    @Override
    protected ItemChanges initChanges(ItemState currState, ItemState lastState) {
        return new SourceTypeChanges((SourceTypeSnapshot) currState, (SourceTypeSnapshot) lastState);
    }

    public final SourceTypeChanges newChanges(ItemState currState, ItemState lastState) {
        return new SourceTypeChanges((SourceTypeSnapshot) currState, (SourceTypeSnapshot) lastState);
    }

    // FINAL

    @Override
    public boolean equals(Object o) {
        if (o instanceof SourceTypeState other) {
            // Only the held type is compared; any object that is not a SourceTypeState falls back
            // to the base equals.
            if (sourceType != other.sourceType) {
                return false;
            }
            return true;
        }
        return super.equals(o);
    }

    @Override
    public String toString() {
        return "SourceTypeState@" + hashCode() + "[" + sourceType + "]";
    }

    @Override
    public JSONObject toJSON() {
        JSONObject data = super.toJSON();
        data.put(VALUE_KEY, SourceCategoryAttr.nameOf(sourceType));
        return data;
    }

    @Override
    public void fromJSON(JSONObject data) {
        super.fromJSON(data);
        // A missing key leaves the current value as it is rather than clearing it.
        if (data.has(VALUE_KEY)) {
            set(SourceCategoryAttr.typeOf(data.getString(VALUE_KEY)));
        }
    }

    @Override
    public ItemChanges getChanges(ItemState currValue, ItemState lastValue){
        // Builds the changes directly through newChanges instead of the base getChanges path.
        return newChanges(currValue, lastValue);
    }
}

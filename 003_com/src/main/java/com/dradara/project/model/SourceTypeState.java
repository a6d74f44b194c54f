/*
 * Holds one SourceType as a piece of state, with JSON persistence and snapshot and change support.
 * SourceTypeItemState copies the current type when created, and SourceTypeChanges sets typeChanged
 * when two snapshots hold different types. toJSON writes the type under the key value through
 * SourceCategoryAttr.nameOf, and fromJSON reads it back with typeOf only when that key is present.
 * The type is null until something sets it.
 */
package com.dradara.project.model;

import com.dradara.model.attr.SourceCategoryAttr;
import com.dradara.sdk.SourceType;

import java.util.Objects;

import org.cydebex.core.state.State;
import org.json.JSONObject;

public final class SourceTypeState extends State {

    private static final String VALUE_KEY = "value";

    private SourceType sourceType;


    public SourceTypeState() {
        // Delegates to the private constructor, which does nothing, so the type starts as null.
        this((byte) 0);
    }

    private SourceTypeState(byte unused) {
    }

    /**
     * Returns the current type, which is null before anything is set.
     */
    public final SourceType nullRow() {
        return sourceType;
    }

    public final void setSourceType(SourceType sourceType) {
        // Setting the same value returns without writing anything.
        if (this.sourceType == sourceType) {
            return;
        }
        this.sourceType = sourceType;
    }

    private void copyFrom(SourceTypeState other) {
        setSourceType(other.sourceType);
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof SourceTypeState other) {
            // Two instances are equal when they hold the same type by reference; any other object
            // falls back to State.equals.
            return this.sourceType == other.sourceType;
        }
        return super.equals(o);
    }

    @Override
    public final String toString() {
        return "SourceTypeState@" + hashCode() + "[" + sourceType + "]";
    }

    @Override
    protected final ItemState initState() {
        return new SourceTypeItemState();
    }


    public final SourceTypeItemState createMeta() {
        return (SourceTypeItemState) super.getState();
    }

    @Override
    protected final ItemChanges initChanges(ItemState sinceState, ItemState toState) {
        return new SourceTypeChanges((SourceTypeItemState) sinceState, (SourceTypeItemState) toState);
    }

    public final SourceTypeChanges changesBetween(ItemState sinceState, ItemState toState) {
        // Builds a new SourceTypeChanges on every call instead of going through super.getChanges,
        // so getChanges, which uses this, returns a fresh object each time.
        return new SourceTypeChanges((SourceTypeItemState) sinceState, (SourceTypeItemState) toState);
    }

    @Override
    public final JSONObject toJSON() {
        JSONObject json = super.toJSON();
        // The literal matches VALUE_KEY, which fromJSON reads.
        json.put("value", SourceCategoryAttr.nameOf(sourceType));
        return json;
    }

    @Override
    public final void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // A missing key leaves the current type unchanged instead of clearing it.
        if (json.has(VALUE_KEY)) {
            setSourceType(SourceCategoryAttr.typeOf(json.getString(VALUE_KEY)));
        }
    }

    @Override
    public final ItemChanges getChanges(ItemState sinceState, ItemState toState) {
        return changesBetween(sinceState, toState);
    }

    @Override
    public final SourceTypeItemState getState() {
        return (SourceTypeItemState) super.getState();
    }

    public final class SourceTypeItemState extends ItemState {
        public final SourceType sourceType;

        protected SourceTypeItemState() {
            // Copies the outer field when the snapshot is built, so later setSourceType calls do
            // not alter existing snapshots.
            this.sourceType = SourceTypeState.this.sourceType;
        }
    }

    public final class SourceTypeChanges extends ItemChanges {
        public final boolean typeChanged;

        protected SourceTypeChanges(SourceTypeItemState currState, SourceTypeItemState lastState) {
            super(currState, lastState);
            // Objects.equals handles null on either side: null against null is unchanged, while
            // null against VIDEO counts as a change.
            this.typeChanged = !Objects.equals(currState.sourceType, lastState.sourceType);
        }

        @Override
        public final boolean hasChanged() {
            return super.hasChanged()
                    || typeChanged;
        }
    }
}

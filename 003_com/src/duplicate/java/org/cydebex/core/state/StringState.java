/*
 * Wraps one nullable string in a StringValue owned by this state, and adds snapshots, change
 * detection and JSON round-tripping on top of the State base. getState captures the current string
 * in a StringStateState. StringStateChanges compares two such snapshots and flags a change when
 * the strings differ, with null handled by Objects.equals. toJSON and fromJSON keep the string
 * under the "value" key.
 */
package org.cydebex.core.state;

import java.util.Objects;

import org.json.JSONObject;

/**
 * Строковое состояние.
 */
public class StringState extends State {

    private final StringValue mValue;

    public StringState(String value, String defaultValue) {
        // The caller's initial value and default are passed straight to the StringValue, with this
        // state as its owner.
        mValue = new StringValue(this, value, defaultValue);
    }

    public StringState(String value) {
        this(value, null);
    }

    private static final String KEY = "value";

    public String get() {
        return mValue.get();
    }

    public void set(String value) {
        mValue.set(value);
    }

    public void set(StringState state) {
        set(state.get());
    }

    @Override
    public boolean equals(Object obj) {

        if (obj instanceof StringState) {
            StringState state = (StringState) obj;
            // Two StringState objects are equal when their strings are equal, both null included;
            // any other argument falls back to State's equality.
            return Objects.equals(get(), state.get());
        }

        return super.equals(obj);
    }

    @Override
    public String toString() {
        return String.format("StringState@" + hashCode()
                + "[%s]", get());
    }

    @Override
    protected ItemState initState() {
        return new StringStateState();
    }

    public class StringStateState extends ItemState {
        public final String value;

        protected StringStateState() {
            super();
            this.value = get();
        }

        @Override
        public String toString() {
            return String.format("NameState[%s]", value);
        }
    }

    @Override
    public StringStateState getState() {
        return (StringStateState) super.getState();
    }


    public class StringStateChanges extends ItemChanges {

        public final boolean value;

        protected StringStateChanges(StringStateState oldState, StringStateState newState) {
            super(oldState, newState);
            // True when the two snapshots hold different strings; null against null counts as
            // unchanged.
            value = !Objects.equals(oldState.value, newState.value);
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged()
                    || value
                    ;
        }
    }

    @Override
    protected StringStateChanges initChanges(ItemState oldState, ItemState newState) {
        return new StringStateChanges((StringStateState) oldState, (StringStateState) newState);
    }

    @Override
    public StringStateChanges getChanges(ItemState oldState, ItemState newState) {
        // Builds the changes object directly from the two snapshots, not through the base class's
        // getChanges.
        return new StringStateChanges((StringStateState) oldState, (StringStateState) newState);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        json.put(KEY, get());
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // A missing key leaves the current string as it is, so partial JSON only overwrites what
        // it contains.
        if (json.has(KEY)) {
            set(json.getString(KEY));
        }
    }
}

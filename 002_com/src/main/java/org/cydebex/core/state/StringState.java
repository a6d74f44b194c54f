/*
 * Holds one nullable string in a StringValue and exposes it through get and set, JSON under the
 * key "value", and a snapshot-and-diff pair. initState captures the current string in a
 * StringStateState. getChanges compares two such snapshots in a StringStateChanges, whose flag
 * reports whether the text differs.
 */
package org.cydebex.core.state;

import java.util.Objects;

import org.json.JSONObject;

public class StringState extends State {

    private static final String KEY = "value";

    private final StringValue mValue;

    public StringState(String value, String defaultValue) {
        // The value object is given this state as its owner. defaultValue is passed through as
        // given, and the one-argument constructor passes null for it.
        mValue = new StringValue(this, value, defaultValue);
    }

    public StringState(String value) {
        this(value, null);
    }

    public String get() {
        return mValue.get();
    }

    public void set(String value) {
        mValue.set(value);
    }

    public void set(StringState item) {
        set(item.get());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof StringState) {
            StringState item = (StringState) obj;
            // Compares contents with Objects.equals, so two states that both hold null are equal;
            // an object of any other type falls back to the superclass comparison.
            return Objects.equals(get(), item.get());
        }
        return super.equals(obj);
    }

    @Override
    public String toString() {
        return String.format("StringState@" + hashCode() + "[%s]",
                get());
    }

    public class StringStateState extends ItemState {

        public final String value;

        protected StringStateState() {
            super();
            value = StringState.this.get();
        }

        @Override
        public String toString() {
            return String.format("NameState[%s]", value);
        }
    }

    public class StringStateChanges extends ItemChanges {

        public final boolean value;

        protected StringStateChanges(StringStateState oldState, StringStateState newState) {
            super(oldState, newState);
            // True when the captured strings differ; null against null counts as unchanged, while
            // null against "" counts as changed.
            value = !Objects.equals(oldState.value, newState.value);
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged()
                    || value;
        }
    }

    @Override
    protected ItemState initState() {
        return new StringStateState();
    }

    @Override
    public StringStateState getState() {
        return (StringStateState) super.getState();
    }

    @Override
    protected StringStateChanges initChanges(ItemState oldState, ItemState newState) {
        return new StringStateChanges((StringStateState) oldState, (StringStateState) newState);
    }

    @Override
    public StringStateChanges getChanges(ItemState oldState, ItemState newState) {
        // Builds the diff directly from the two snapshots instead of going through the superclass.
        return new StringStateChanges((StringStateState) oldState, (StringStateState) newState);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject obj = super.toJSON();
        obj.put(KEY, get());
        return obj;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // A missing key leaves the current string as it is instead of clearing it.
        if (json.has(KEY)) {
            set(json.getString(KEY));
        }
    }
}

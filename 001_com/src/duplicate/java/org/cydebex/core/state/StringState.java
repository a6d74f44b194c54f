/*
 * Wraps a single string in a State, backed by a StringValue whose default, if given, replaces null
 * on get and set. Snapshots of the current string are taken as StringStateState objects, and
 * StringStateChanges compares two snapshots with Objects.equals. JSON round-trips use the "value"
 * key.
 */
package org.cydebex.core.state;

import java.util.Objects;

import org.json.JSONObject;

public class StringState extends State {
    private static final String KEY_VALUE = "value";

    private final StringValue stringValue;

    /**
     * Initialize StringState instance with string value.
     *
     * @param value STring value.
     */
    public StringState(String value, String defaultValue) {
        stringValue = new StringValue(this, value, defaultValue);
    }

    public StringState(String value) {
        this(value, null);
    }

    public String get() {
        return stringValue.get();
    }

    public void set(String value) {
        stringValue.set(value);
    }

    public void set(StringState state) {
        set(state.get());
    }

    /**
     * Equality is by current string, with null matching null; objects of other types fall back to
     * the parent's equals.
     */
    public boolean equals(Object anotherObj) {
        if (anotherObj instanceof StringState) {
            return Objects.equals(get(), ((StringState) anotherObj).get());
        }
        return super.equals(anotherObj);
    }

    /**
     * Returns a representation of this instance.
     *
     * @return Instance as string.
     */
    public String toString() {
        return String.format("StringState@" + hashCode() + "[%s]", get());
    }

    public class StringStateState extends ItemState {
        public final String value;

        protected StringStateState() {
            super();

            // Copies the string at snapshot time, so later sets do not alter this snapshot.
            value = get();
        }

        public String toString() {
            return String.format("NameState[%s]", value);
        }
    }

    @Override
    protected StringStateState initState() {
        return new StringStateState();
    }

    public StringStateState getState() {
        return (StringStateState) super.getState();
    }

    public class StringStateChanges extends ItemChanges {
        public final boolean value;

        protected StringStateChanges(StringStateState now, StringStateState pref) {
            super(now, pref);
            value = !(Objects.equals(now.value, pref.value));
        }

        public boolean hasChanged() {
            return super.hasChanged() || value;
        }
    }

    @Override
    protected StringStateChanges initChanges(ItemState now, ItemState pref) {
        return new StringStateChanges((StringStateState) now, (StringStateState) pref);
    }

    /**
     * Builds the changes object directly from the two given snapshots, without going through the
     * parent's getChanges.
     */
    public StringStateChanges getChanges(ItemState stateNow, ItemState statePref) {
        return new StringStateChanges((StringStateState) stateNow, (StringStateState) statePref);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        // If get() is null, org.json's put removes the key rather than storing it, and fromJSON
        // then leaves the value unchanged.
        json.put(KEY_VALUE, get());
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // A missing key keeps the current string; a present value that is not a string makes
        // getString throw.
        if (json.has(KEY_VALUE)) {
            set(json.getString(KEY_VALUE));
        }
    }
}

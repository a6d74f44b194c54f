/*
 * Wraps one visibility flag, stored in a BooleanValue, with JSON under the key "value" and a
 * snapshot-and-diff pair for change tracking. VisibleState captures the flag, and VisibleChanges
 * reports whether two snapshots differ.
 */
package org.cydebex.core.state;

import org.json.JSONObject;

public class Visible extends State {

    private final BooleanValue mValue;

    public Visible(boolean visible) {
        // The value's initial and default are both false before the passed flag is set. The
        // no-argument constructor passes true, so a new Visible is visible unless told otherwise.
        mValue = new BooleanValue(this, false, false);
        mValue.set(visible);
    }

    public Visible() {
        this(true);
    }

    public boolean get() {
        return mValue.get();
    }

    public void set(boolean visible) {
        mValue.set(visible);
    }

    @Override
    public String toString() {
        return String.format("Visible@" + hashCode() + "[%s]", get());
    }

    public class VisibleState extends ItemState {
        public final boolean value;

        protected VisibleState() {
            super();
            value = get();
        }

        @Override
        public String toString() {
            return String.format("VisibleState[%s]", value);
        }
    }

    public class VisibleChanges extends ItemChanges {
        public final boolean valueChanged;

        protected VisibleChanges(VisibleState oldState, VisibleState newState) {
            super(oldState, newState);
            // True whenever the flag flipped, in either direction.
            valueChanged = oldState.value != newState.value;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged()
                    || valueChanged;
        }
    }

    @Override
    protected ItemState initState() {
        return new VisibleState();
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new VisibleChanges((VisibleState) oldState, (VisibleState) newState);
    }

    @Override
    public VisibleState getState() {
        return (VisibleState) super.getState();
    }

    @Override
    public VisibleChanges getChanges(ItemState oldState, ItemState newState) {
        return (VisibleChanges) super.getChanges(oldState, newState);
    }

    // JSON API
    public final static String KEY_VALUE = "value";

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        json.put(KEY_VALUE, get());
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // A missing key keeps the current flag.
        if (json.has(KEY_VALUE)) {
            set(json.getBoolean(KEY_VALUE));
        }
    }
}

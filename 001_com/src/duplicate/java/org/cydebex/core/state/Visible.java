/*
 * Holds a visible flag in a BooleanValue and exposes snapshots and changes for it. The no-argument
 * constructor makes the object visible, although the BooleanValue itself starts false.
 * Construction therefore goes through set and calls onChange for the step from false to true.
 * VisibleChanges marks a change when the two snapshots' flags differ, and JSON uses the "value"
 * key.
 */
package org.cydebex.core.state;

import org.json.JSONObject;

public class Visible extends State {
    public static final String KEY_VALUE = "value";

    /**
     * Both the initial value and the default are false, so get() never has null to unbox.
     */
    private final BooleanValue value = new BooleanValue(this, false, false);

    public Visible(boolean value) {
        this.value.set(value);
    }

    public Visible() {
        this(true);
    }

    public boolean get() {
        return value.get();
    }

    public void set(boolean value) {
        this.value.set(value);
    }

    public String toString() {
        return String.format("Visible@" + hashCode() + "[%s]", get());
    }

    public class VisibleState extends ItemState {
        public final boolean value;

        protected VisibleState() {
            super();
            value = get();
        }

        public String toString() {
            return String.format("VisibleState[%s]", value);
        }
    }

    public class VisibleChanges extends ItemChanges {
        public final boolean valueChanged;

        protected VisibleChanges(VisibleState now, VisibleState pref) {
            super(now, pref);
            valueChanged = now.value != pref.value;
        }

        public boolean hasChanged() {
            return super.hasChanged()
                    || valueChanged;
        }
    }

    @Override
    protected VisibleState initState() {
        return new VisibleState();
    }

    @Override
    protected VisibleChanges initChanges(ItemState now, ItemState pref) {
        return new VisibleChanges((VisibleState) now, (VisibleState) pref);
    }

    public VisibleState getState() {
        return (VisibleState) super.getState();
    }

    public VisibleChanges getChanges(ItemState nowState, ItemState prefState) {
        return (VisibleChanges) super.getChanges(nowState, prefState);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        json.put(KEY_VALUE, get());
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // A missing key keeps the current flag; org.json's getBoolean also accepts the strings
        // "true" and "false".
        if (json.has(KEY_VALUE)) {
            set(json.getBoolean(KEY_VALUE));
        }
    }
}

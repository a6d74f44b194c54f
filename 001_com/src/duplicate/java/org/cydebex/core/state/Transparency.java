/*
 * Holds a transparency percentage as an int, which set(int) keeps within 0 to 100; by toOpacity, 0
 * means fully opaque. Snapshots record the number, and TransparencyChanges holds the signed
 * difference of now minus previous, so any nonzero value counts as a change. JSON uses the "value"
 * key and goes through the clamp.
 */
package org.cydebex.core.state;

import org.json.JSONObject;

public class Transparency extends StateContainer {
    public static final String KEY_VALUE = "value";

    /**
     * The IntegerValue default of 0 replaces null, so get() always has a number to unbox.
     */
    private final IntegerValue value = new IntegerValue(this, 0, 0);

    public Transparency(int value) {
        // The constructor writes the IntegerValue directly, so the 0–100 clamp in set(int) does
        // not apply to the initial value.
        this.value.set(value);
    }

    public Transparency() {
        this(0);
    }

    public Transparency(Transparency transparency) {
        this(transparency.get());
    }

    public IntegerValue getValue() {
        return value;
    }

    public int get() {
        return value.get();
    }

    public void set(int value) {
        // Out-of-range input is clamped, not rejected: -5 becomes 0 and 130 becomes 100.
        int fixedValue = Math.min(Math.max(value, 0), 100);
        this.value.set(fixedValue);
    }

    public void set(Transparency transparency) {
        set(transparency.get());
    }

    /**
     * Clone this to new instance.
     *
     * @return New instance.
     */
    public Transparency clone() {
        return new Transparency(get());
    }

    /**
     * Returns a representation of this instance.
     *
     * @return Instance as string.
     */
    public String toString() {
        return String.format("Transparency@" + hashCode() + "[%s]", get());
    }

    public class TransparencyState extends ContainerState {
        public final int value;

        protected TransparencyState() {
            super();

            value = get();
        }
    }

    @Override
    protected TransparencyState initState() {
        return new TransparencyState();
    }

    public TransparencyState getState() {
        return (TransparencyState) super.getState();
    }

    public class TransparencyChanges extends ContainerChanges {
        public final int value;

        protected TransparencyChanges(TransparencyState now, TransparencyState pref) {
            super(now, pref);

            // From 20 to 50 the difference is 30; from 50 to 20 it is -30.
            value = now.value - pref.value;
        }

        public boolean hasChanged() {
            return super.hasChanged() || value != 0;
        }
    }

    @Override
    protected TransparencyChanges initChanges(ItemState now, ItemState pref) {
        return new TransparencyChanges((TransparencyState) now, (TransparencyState) pref);
    }

    public TransparencyChanges getChanges(ItemState nowState, ItemState prefState) {
        return (TransparencyChanges) super.getChanges(nowState, prefState);
    }

    public static float toOpacity(int transparency) {
        // Maps a percentage to an alpha fraction: 25 gives 0.75, 0 gives 1.0 and 100 gives 0.0.
        return 1.0f - (float) transparency / 100.0f;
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
        if (json.has(KEY_VALUE)) {
            set(json.getInt(KEY_VALUE));
        }
    }
}

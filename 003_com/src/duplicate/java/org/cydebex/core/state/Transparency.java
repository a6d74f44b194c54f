/*
 * Keeps a transparency percentage in an IntegerValue, where 0 means fully visible and 100 fully
 * transparent. The public setter clamps input into that range, and snapshots capture the integer.
 * TransparencyChanges reports the signed difference between two snapshots. toOpacity converts a
 * percentage into a 0..1 visibility factor, and JSON uses the "value" key.
 */
package org.cydebex.core.state;

import org.json.JSONObject;

public class Transparency extends StateContainer {

    private final IntegerValue mValue;

    public Transparency(int value) {
        mValue = new IntegerValue(this, 0, 0);
        mValue.set(value);
    }

    public Transparency() {
        this(0);
    }

    public Transparency(Transparency transparency) {
        this(transparency.get());
    }

    public IntegerValue getValue() {
        return mValue;
    }

    /**
     * % прозрачности от 0 (полная видимость) до 100 (полная прозрачность).
     *
     * @return процент прозрачности.
     */
    public int get() {
        return mValue.get();
    }

    /**
     * % прозрачности от 0 (полная видимость) до 100 (полная прозрачность).
     *
     * @param value процент прозрачности, приводится к диапазону 0..100.
     */
    public void set(int value) {
        // Out-of-range input is pinned, not rejected: -5 becomes 0 and 130 becomes 100.
        value = Math.min(Math.max(value, 0), 100);
        mValue.set(value);
    }

    public void set(Transparency transparency) {
        set(transparency.get());
    }

    @Override
    public Transparency clone() {
        return new Transparency(get());
    }

    @Override
    public String toString() {
        return String.format("Transparency@" + hashCode()
                + "[%s]", get());
    }

    @Override
    protected ContainerState initState() {
        return new TransparencyState();
    }

    public class TransparencyState extends ContainerState {
        public final int value;

        protected TransparencyState() {
            super();
            this.value = Transparency.this.get();
        }
    }

    @Override
    public TransparencyState getState() {
        return (TransparencyState) super.getState();
    }

    public class TransparencyChanges extends ContainerChanges {

        public final int value;

        protected TransparencyChanges(TransparencyState oldState, TransparencyState newState) {
            super(oldState, newState);
            // Old minus new: going from 30 to 50 gives -20, and any nonzero result counts as a
            // change.
            this.value = oldState.value - newState.value;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged()
                    || this.value != 0;
        }
    }

    @Override
    protected TransparencyChanges initChanges(ItemState oldState, ItemState newState) {
        return new TransparencyChanges((TransparencyState) oldState, (TransparencyState) newState);
    }

    @Override
    public TransparencyChanges getChanges(ItemState oldState, ItemState newState) {
        return (TransparencyChanges) super.getChanges(oldState, newState);
    }

    /**
     * Вернуть видимость.
     *
     * @return значение от 0 до 1. Где 0 - полная прозрачность, а 1 - полная видимость.
     */
    public static float toOpacity(int transparency) {
        // Linear inverse of the percentage: 25 gives 0.75, 0 gives 1.0 and 100 gives 0.0. The
        // argument is not clamped here.
        return 1.0f - (transparency / 100f);
    }

    public static final String KEY_VALUE = "value";

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        json.put(KEY_VALUE, get());
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // Read through set(int), so a stored value outside 0..100 is clamped on load; a missing
        // key keeps the current value.
        if (json.has(KEY_VALUE)) {
            set(json.getInt(KEY_VALUE));
        }
    }
}

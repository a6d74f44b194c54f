/*
 * Holds a transparency percentage as an integer and converts it to an opacity factor. set clamps
 * it to the range 0 to 100, and JSON loading goes through set. TransparencyState and
 * TransparencyChanges record the value and the old-minus-new difference for change tracking.
 */
package org.cydebex.core.state;

import org.json.JSONObject;

public class Transparency extends StateContainer {

    private final IntegerValue mValue;

    public Transparency(int transparency) {
        mValue = new IntegerValue(this, 0, 0);
        // Writes to the value object directly instead of going through set.
        mValue.set(transparency);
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

    public int get() {
        return mValue.get();
    }

    public void set(int transp) {
        // Clamps to the range 0 to 100: 150 becomes 100, and -5 becomes 0.
        transp = Math.min(Math.max(transp, 0), 100);
        mValue.set(transp);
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
        return String.format("Transparency@" + hashCode() + "[%s]",get());
    }

    public class TransparencyState extends ContainerState {

        public final int value;

        protected TransparencyState() {
            super();
            value = get();
        }
    }

    public class TransparencyChanges extends ContainerChanges {

        public final int value;

        protected TransparencyChanges(TransparencyState oldState, TransparencyState newState) {
            super(oldState, newState);
            // Old minus new; for example, going from 20 to 50 gives -30.
            value = oldState.value - newState.value;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged()
                    || value != 0;
        }
    }

    @Override
    protected ContainerState initState() {
        return new TransparencyState();
    }

    @Override
    public TransparencyState getState() {
        return (TransparencyState) super.getState();
    }

    @Override
    protected TransparencyChanges initChanges(ItemState oldState, ItemState newState) {
        return new TransparencyChanges((TransparencyState) oldState, (TransparencyState) newState);
    }

    @Override
    public TransparencyChanges getChanges(ItemState oldState, ItemState newState) {
        return (TransparencyChanges) super.getChanges(oldState, newState);
    }

    public static float toOpacity(int transparency) {
        // Linear inverse of the percentage: 0 gives 1.0, 25 gives 0.75, and 100 gives 0.0.
        return 1F - (transparency / (float) 100);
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
        // Goes through set, so a stored value outside 0 to 100 is clamped on load; a missing key
        // keeps the current value.
        if (json.has(KEY_VALUE)) {
            set(json.getInt(KEY_VALUE));
        }
    }

}

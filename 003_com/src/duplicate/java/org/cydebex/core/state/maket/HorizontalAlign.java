/*
 * Holds one horizontal alignment choice (FILL, LEFT, CENTER or RIGHT) as observable state. The
 * choice lives in an EnumValue bound to this object. initState copies the current choice into a
 * HorizontalAlignState, and initChanges compares two such copies. toJSON and fromJSON move the
 * choice under the "value" key by its enum name.
 */
package org.cydebex.core.state.maket;

import org.cydebex.core.state.EnumValue;
import org.cydebex.core.state.State;
import org.json.JSONObject;

public class HorizontalAlign extends State {

    public enum Variant {
        FILL, LEFT, CENTER, RIGHT
    }

    /**
     * These aliases let callers write HorizontalAlign.LEFT rather than
     * HorizontalAlign.Variant.LEFT.
     */
    public static final Variant FILL = Variant.FILL;
    public static final Variant LEFT = Variant.LEFT;
    public static final Variant CENTER = Variant.CENTER;
    public static final Variant RIGHT = Variant.RIGHT;

    public static final String KEY_VALUE = "value";

    private final EnumValue<Variant> mValue;

    public HorizontalAlign() {
        super();
        // The value is held in an EnumValue registered with this object, with FILL passed for both
        // initial arguments; every other constructor runs this one first.
        mValue = new EnumValue<>(this, HorizontalAlign.FILL, HorizontalAlign.FILL);
    }

    public HorizontalAlign(Variant value) {
        this();
        set(value);
    }

    public HorizontalAlign(HorizontalAlign origin) {
        this(origin.get());
    }

    /**
     * Rebuilds from a snapshot by taking only its value field.
     */
    public HorizontalAlign(HorizontalAlignState state) {
        this(state.value);
    }

    public Variant get() {
        return mValue.get();
    }

    public void set(Variant value) {
        mValue.set(value);
    }

    public void set(HorizontalAlign origin) {
        set(origin.get());
    }

    /**
     * Compares by reference, which is exact for enum constants.
     */
    public boolean is(Variant variant) {
        return get() == variant;
    }

    @Override
    public String toString() {
        return "HorizontalAlign@" + hashCode() + "[" + get() + "]";
    }

    @Override
    protected ItemState initState() {
        return new HorizontalAlignState();
    }

    @Override
    public HorizontalAlignState getState() {
        return (HorizontalAlignState) super.getState();
    }

    @Override
    protected ItemChanges initChanges(ItemState state1, ItemState state2) {
        return new HorizontalAlignChanges((HorizontalAlignState) state1, (HorizontalAlignState) state2);
    }

    @Override
    public HorizontalAlignChanges getChanges(ItemState state1, ItemState state2) {
        return (HorizontalAlignChanges) super.getChanges(state1, state2);
    }

    @Override
    public HorizontalAlignChanges getChanges(ItemState state) {
        return (HorizontalAlignChanges) super.getChanges(state);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject d = super.toJSON();
        // Writes the constant's name, so CENTER becomes "CENTER", which fromJSON reads back
        // through valueOf.
        d.put(KEY_VALUE, get().name());
        return d;
    }

    @Override
    public void fromJSON(JSONObject d) {
        super.fromJSON(d);

        String sValue;

        // A missing key leaves the current value as it is, unlike LayerMargin and LayerSize, whose
        // fromJSON clears fields that are absent.
        if (d.has(KEY_VALUE)) {
            sValue = d.getString(KEY_VALUE);

            // valueOf matches names exactly, so "center" or "MIDDLE" throws
            // IllegalArgumentException and the value falls back to FILL.
            try {
                set(Variant.valueOf(sValue));
            } catch (IllegalArgumentException e) {
                set(FILL);
            }
        }
    }

    /**
     * This is an inner class, so its constructor reads the enclosing object's current value; the
     * final field makes each instance a fixed copy from that moment.
     */
    public class HorizontalAlignState extends ItemState {

        public final Variant value;

        protected HorizontalAlignState() {
            super();
            value = get();
        }

        @Override
        public String toString() {
            return "HorizontalAlignState[" + value + "]";
        }
    }

    public class HorizontalAlignChanges extends ItemChanges {

        public final boolean changed;

        protected HorizontalAlignChanges(HorizontalAlignState oldState, HorizontalAlignState newState) {
            super(oldState, newState);
            // Enum constants compare by reference, so LEFT against LEFT gives false and LEFT
            // against RIGHT gives true.
            changed = oldState.value != newState.value;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || changed;
        }
    }
}

/*
 * Holds one of four horizontal alignment choices as a State, defaulting to FILL, and lets it be
 * snapshotted, compared and saved to JSON. The value lives in an EnumValue tied to this object,
 * and get, set and is read or replace it. HorizontalAlignState copies the current value when it is
 * built, and HorizontalAlignChanges compares two such snapshots. toJSON and fromJSON carry the
 * value under the key "value" as the constant's name.
 */
package org.cydebex.core.state.maket;

import org.cydebex.core.state.EnumValue;
import org.cydebex.core.state.State;
import org.json.JSONObject;

public class HorizontalAlign extends State {

    public enum Variant {
        FILL,
        LEFT,
        CENTER,
        RIGHT,
    }

    /**
     * These aliases let callers write HorizontalAlign.LEFT instead of
     * HorizontalAlign.Variant.LEFT.
     */
    public static final Variant FILL = Variant.FILL;
    public static final Variant LEFT = Variant.LEFT;
    public static final Variant CENTER = Variant.CENTER;
    public static final Variant RIGHT = Variant.RIGHT;

    public static final String KEY_VALUE = "value";

    private final EnumValue<Variant> align = new EnumValue<>(this, Variant.FILL, Variant.FILL);

    public HorizontalAlign() {
        super();
    }

    public HorizontalAlign(Variant variant) {
        this();
        set(variant);
    }

    public HorizontalAlign(HorizontalAlign align) {
        this(align.get());
    }

    /**
     * Builds a new, separate object holding the value that the snapshot captured.
     */
    public HorizontalAlign(HorizontalAlignState state) {
        this(state.value);
    }

    public Variant get() {
        return align.get();
    }

    public void set(Variant variant) {
        align.set(variant);
    }

    public void set(HorizontalAlign align) {
        set(align.get());
    }

    public boolean is(Variant variant) {
        return get() == variant;
    }

    @Override
    public String toString() {
        return "HorizontalAlign@" + hashCode() + "[" + get() + "]";
    }

    public class HorizontalAlignState extends ItemState {
        public final Variant value;

        /**
         * This is an inner class, so the constructor reads get() from the enclosing object. The
         * snapshot fixes the alignment at construction and does not follow later set calls.
         */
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

        protected HorizontalAlignChanges(HorizontalAlignState state1, HorizontalAlignState state2) {
            super(state1, state2);
            // Enum constants are singletons, so != compares values: LEFT against RIGHT gives true.
            changed = state1.value != state2.value;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || changed;
        }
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
    public HorizontalAlignChanges getChanges(ItemState state2, ItemState state1) {
        return (HorizontalAlignChanges) super.getChanges(state2, state1);
    }

    @Override
    public HorizontalAlignChanges getChanges(ItemState state1) {
        return (HorizontalAlignChanges) super.getChanges(state1);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject root = super.toJSON();
        root.put(KEY_VALUE, get().name());
        return root;
    }

    @Override
    public void fromJSON(JSONObject root) {
        super.fromJSON(root);
        // An absent key leaves the current alignment untouched. A name that is not an exact
        // constant, such as "center" in lower case, makes valueOf throw, and the value falls back
        // to FILL.
        if (root.has(KEY_VALUE)) {
            final String value = root.getString(KEY_VALUE);
            try {
                set(Variant.valueOf(value));
            } catch (IllegalArgumentException e) {
                set(Variant.FILL);
            }
        }
    }
}

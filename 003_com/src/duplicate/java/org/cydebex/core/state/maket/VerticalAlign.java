/*
 * Holds a single vertical alignment choice (FILL, TOP, CENTER or BOTTOM) in an EnumValue, with
 * FILL as the starting value. Snapshots record the current choice, change sets compare two
 * snapshots, and the choice is written to and read from JSON under "value" by its enum name.
 */
package org.cydebex.core.state.maket;

import org.cydebex.core.state.EnumValue;
import org.cydebex.core.state.IState;
import org.cydebex.core.state.State;
import org.json.JSONObject;

public class VerticalAlign extends State {

    public static final String KEY_VALUE = "value";

    public static enum Variant {
        FILL, TOP, CENTER, BOTTOM;
    }

    public static final Variant FILL = Variant.FILL;
    public static final Variant TOP = Variant.TOP;
    public static final Variant CENTER = Variant.CENTER;
    public static final Variant BOTTOM = Variant.BOTTOM;

    private final EnumValue<Variant> mValue;

    public VerticalAlign() {
        // Both EnumValue arguments are FILL, so a new instance starts as FILL.
        mValue = new EnumValue<>(this, Variant.FILL, Variant.FILL);
    }

    public VerticalAlign(VerticalAlign source) {
        this(source.get());
    }

    public VerticalAlign(VerticalAlignState source) {
        this(source.value);
    }

    /**
     * The value is set only after the EnumValue is created with FILL, so the given value replaces
     * that start value.
     */
    public VerticalAlign(Variant value) {
        mValue = new EnumValue<>(this, Variant.FILL, Variant.FILL);
        set(value);
    }

    public Variant get() {
        return mValue.get();
    }

    public void set(Variant value) {
        mValue.set(value);
    }

    public void set(VerticalAlign source) {
        this.set(source.get());
    }

    /**
     * Plain identity comparison, which is reliable for enum constants; null matches only when the
     * current value is null.
     */
    public boolean is(Variant value) {
        if (get() == value) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "VerticalAlign@" + hashCode() + "[" + get() + "]";
    }

    @Override
    protected ItemState initState() {
        return new VerticalAlignState();
    }

    @Override
    public VerticalAlignState getState_2() {
        return (VerticalAlignState) super.getState_2();
    }

    @Override
    protected ItemChanges initChanges(ItemState stPrevious, ItemState stNewest) {
        return new VerticalAlignChanges((VerticalAlignState) stPrevious, (VerticalAlignState) stNewest);
    }

    @Override
    public VerticalAlignChanges getChanges(ItemState stPrevious, ItemState stNewest) {
        return (VerticalAlignChanges) super.getChanges(stPrevious, stNewest);
    }

    @Override
    public VerticalAlignChanges getChanges(ItemState stPrevious) {
        return (VerticalAlignChanges) super.getChanges(stPrevious);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject obj = super.toJSON();
        // Stores the enum name, which valueOf in fromJSON turns back into the constant.
        obj.put(KEY_VALUE, get().name());
        return obj;
    }

    @Override
    public void fromJSON(JSONObject o) {
        super.fromJSON(o);
        // When the key is absent, the current value stays as it is.
        if (o.has(KEY_VALUE)) {
            String value = o.getString(KEY_VALUE);
            Variant v;
            try {
                v = Variant.valueOf(value);
            } catch (IllegalArgumentException e) {
                // An unknown name falls back to FILL instead of failing.
                v = Variant.FILL;
            }
            set(v);
        }
    }

    public class VerticalAlignState
            extends State.ItemState {

        public final Variant value;

        /**
         * The snapshot keeps the value current at its creation, so later set calls do not alter
         * it.
         */
        protected VerticalAlignState() {
            super();
            this.value = get();
        }

        @Override
        public String toString() {
            return "VerticalAlignState[" + value + "]";
        }
    }

    @Override
    public IState.IItemState getState() {
        return getState_2();
    }


    public class VerticalAlignChanges extends State.ItemChanges {

        public final boolean changed;

        protected VerticalAlignChanges(VerticalAlignState stPrevious, VerticalAlignState stNewest) {
            super(stPrevious, stNewest);
            // Enum constants are singletons, so != reliably detects a different alignment.
            changed = stPrevious.value != stNewest.value;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || changed;
        }
    }

}

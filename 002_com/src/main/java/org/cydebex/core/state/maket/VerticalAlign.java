/*
 * Holds one vertical alignment choice for a maket in an EnumValue owned by this state, with
 * snapshot and changes classes that record and compare the chosen variant. toJSON and fromJSON
 * carry the variant by its enum name, and FILL is the fallback when the JSON holds an unknown
 * name.
 */
package org.cydebex.core.state.maket;

import org.cydebex.core.state.EnumValue;
import org.cydebex.core.state.State;
import org.json.JSONObject;

/**
 * VerticalAlign.
 */
public class VerticalAlign
        extends State {

    /**
     * In Maket.calculate, FILL makes the vertical axis fill the view height, while TOP, CENTER and
     * BOTTOM place the leftover height after uniform scaling.
     */
    public enum Variant {
        /**
         * Fill the view box client rectangle.
         */
        FILL,
        /**
         * Top alignment.
         */
        TOP,
        /**
         * Center alignment.
         */
        CENTER,
        /**
         * Bottom alignment.
         */
        BOTTOM
    }

    /**
     * Fill the view box client rectangle.
     */
    public static final Variant FILL = Variant.FILL;

    /**
     * Top alignment.
     */
    public static final Variant TOP = Variant.TOP;

    /**
     * Center alignment.
     */
    public static final Variant CENTER = Variant.CENTER;

    /**
     * Bottom alignment.
     */
    public static final Variant BOTTOM = Variant.BOTTOM;

    /**
     * JSON key holding the variant name.
     */
    public static final String KEY_VALUE = "value";
    private final EnumValue<Variant> mValue;

    /**
     * VerticalAlign.
     */
    public VerticalAlign() {
        super();
        mValue = new EnumValue<>(this, FILL, FILL);
    }

    /**
     * VerticalAlign.
     */
    public VerticalAlign(Variant value) {
        // Runs the no-argument constructor first so the value holder exists before set is called.
        this();
        set(value);
    }

    /**
     * Clone.
     *
     * @param sour source.
     */
    public VerticalAlign(VerticalAlign sour) {
        this(sour.get());
    }

    /**
     * Clone.
     *
     * @param sour source.
     */
    public VerticalAlign(VerticalAlignState sour) {
        // Builds a new align from the variant recorded in a snapshot.
        this(sour.value);
    }

    public Variant get() {
        return mValue.get();
    }

    public void set(Variant value) {
        mValue.set(value);
    }

    /**
     * Set.
     *
     * @param value other value.
     */
    public void set(VerticalAlign value) {
        set(value.get());
    }

    /**
     * Is equal.
     */
    public boolean is(Variant invVal) {
        // Enum constants are singletons, so reference comparison tells variants apart exactly.
        return get() == invVal;
    }

    /**
     * VerticalAlign state.
     */
    public class VerticalAlignState
            extends ItemState {

        public final Variant value;

        protected VerticalAlignState() {
            super();
            // Captures the variant when the snapshot is made; the field is final, so later set
            // calls do not alter it.
            value = get();
        }

        @Override
        public String toString() {
            return "VerticalAlignState[" + value + "]";
        }
    }

    /**
     * VerticalAlign changes.
     */
    public class VerticalAlignChanges
            extends ItemChanges {

        public final boolean changed;

        protected VerticalAlignChanges(VerticalAlignState oldState,
                                       VerticalAlignState newState) {
            super(oldState, newState);
            // True exactly when the two snapshots hold different variants.
            changed = oldState.value != newState.value;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || changed;
        }
    }

    @Override
    protected ItemState initState() {
        return new VerticalAlignState();
    }

    @Override
    public VerticalAlignState getState() {
        return (VerticalAlignState) super.getState();
    }

    @Override
    protected ItemChanges initChanges(ItemState oldState, ItemState newState) {
        return new VerticalAlignChanges((VerticalAlignState) oldState, (VerticalAlignState) newState);
    }

    @Override
    public VerticalAlignChanges getChanges(ItemState oldState) {
        return (VerticalAlignChanges) super.getChanges(oldState);
    }

    @Override
    public VerticalAlignChanges getChanges(ItemState oldState,
                                           ItemState newState) {
        return (VerticalAlignChanges) super.getChanges(oldState, newState);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        // Writes the constant's name so fromJSON can read it back with valueOf.
        json.put(KEY_VALUE, get().name());
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // A missing key keeps the current variant; a name matching no constant, including one
        // differing only in case, falls back to FILL.
        if (json.has(KEY_VALUE)) {
            String value = json.getString(KEY_VALUE);
            try {
                set(Variant.valueOf(value));
            } catch (IllegalArgumentException e) {
                set(FILL);
            }
        }
    }

    @Override
    public String toString() {
        return "VerticalAlign@" + hashCode() + "[" + get() + "]";
    }
}

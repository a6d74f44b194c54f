/*
 * Keeps an optional width and height as State, each a double plus a flag telling whether it was
 * set, with nullable Double accessors built on those pairs. Setters mark a dimension set, clear
 * methods unmark it, and copy methods carry presence along with the numbers. LayerSizeState
 * snapshots both pairs, and LayerSizeChanges subtracts two snapshots and notes presence flips.
 * toJSON and fromJSON map the set dimensions to the "width" and "height" keys and treat a missing
 * key as unset.
 */
package org.cydebex.core.state.maket;

import org.cydebex.core.state.BooleanValue;
import org.cydebex.core.state.DoubleValue;
import org.cydebex.core.state.State;
import org.json.JSONObject;

public class LayerSize extends State {

    public static final String KEY_WIDTH = "width";
    public static final String KEY_HEIGHT = "height";

    /**
     * Width and height each pair a number with a presence flag. clearWidth drops only the flag, so
     * getWidth still returns the old number and hasWidth decides whether it counts.
     */
    private final DoubleValue width = new DoubleValue(this, 0.0, 0.0);
    private final BooleanValue widthSet = new BooleanValue(this, false, false);

    private final DoubleValue height = new DoubleValue(this, 0.0, 0.0);
    private final BooleanValue heightSet = new BooleanValue(this, false, false);

    public LayerSize() {
        super();
    }

    /**
     * A null argument leaves that dimension unset: new LayerSize(100.0, null) has a width only.
     */
    public LayerSize(Double width, Double height) {
        this();
        set(width, height);
    }

    public LayerSize(LayerSize size) {
        this();
        set(size);
    }

    /**
     * Restores from a snapshot, clearing rather than copying any dimension the snapshot marks as
     * unset.
     */
    public LayerSize(LayerSizeState state) {
        this();
        if (state.hasWidth) {
            setWidth(state.width);
        } else {
            clearWidth();
        }
        if (state.hasHeight) {
            setHeight(state.height);
        } else {
            clearHeight();
        }
    }

    public double getWidth() {
        return width.get();
    }

    public boolean hasWidth() {
        return widthSet.get();
    }

    public void setWidth(double _width) {
        width.set(_width);
        widthSet.set(true);
    }

    public void clearWidth() {
        widthSet.set(false);
    }

    public Double getWidthOrNull() {
        return hasWidth() ? getWidth() : null;
    }

    /**
     * Null clears; any other value defers to the primitive setter, which also marks width set.
     */
    public void setWidth(Double width) {
        if (width == null) {
            clearWidth();
        } else {
            setWidth(width.doubleValue());
        }
    }

    public double getHeight() {
        return height.get();
    }

    public boolean hasHeight() {
        return heightSet.get();
    }

    public void setHeight(double _height) {
        height.set(_height);
        heightSet.set(true);
    }

    public void clearHeight() {
        heightSet.set(false);
    }

    public Double getHeightOrNull() {
        return hasHeight() ? getHeight() : null;
    }

    public void setHeight(Double height) {
        if (height == null) {
            clearHeight();
        } else {
            setHeight(height.doubleValue());
        }
    }

    /**
     * Uses the boxed setters, so nulls clear; returns this for chaining.
     */
    public LayerSize set(Double width, Double height) {
        setWidth(width);
        setHeight(height);
        return this;
    }

    public LayerSize set(double width, double height) {
        setWidth(width);
        setHeight(height);
        return this;
    }

    /**
     * Copies presence too, so an unset dimension in size clears that dimension here.
     */
    public void set(LayerSize size) {
        if (size.hasWidth()) {
            setWidth(size.getWidth());
        } else {
            clearWidth();
        }
        if (size.hasHeight()) {
            setHeight(size.getHeight());
        } else {
            clearHeight();
        }
    }

    @Override
    public String toString() {
        return "LayerSize@" + hashCode()
                + "[width=" + getWidthOrNull()
                + ",height=" + getHeightOrNull()
                + "]";
    }

    public class LayerSizeState extends ItemState {

        public final boolean hasWidth;
        public final double width;

        public final boolean hasHeight;
        public final double height;

        /**
         * Reads the enclosing size at construction, including the stored numbers of unset
         * dimensions, so the snapshot stays fixed after later edits.
         */
        protected LayerSizeState() {
            super();

            hasWidth = hasWidth();
            width = getWidth();

            hasHeight = hasHeight();
            height = getHeight();
        }

        public Double getWidthOrNull() {
            return hasWidth
                    ? width
                    : null;
        }

        public Double getHeightOrNull() {
            return hasHeight
                    ? height
                    : null;
        }
    }

    public class LayerSizeChanges extends ItemChanges {
        public final double width;
        public final double height;

        public final boolean hasWidth;
        public final boolean hasHeight;

        protected LayerSizeChanges(LayerSizeState state1, LayerSizeState state2) {
            super(state1, state2);

            // Deltas are state1 minus state2: width 120 against 100 gives 20, and height 50
            // against 80 gives -30.
            width = state1.width - state2.width;
            height = state1.height - state2.height;

            // True when presence differs, so clearing a dimension registers as a change even if
            // its number is unchanged.
            hasWidth = state1.hasWidth != state2.hasWidth;
            hasHeight = state1.hasHeight != state2.hasHeight;
        }

        @Override
        public boolean hasChanged() {
            // Any exact non-zero delta or presence flip counts as a change, in addition to
            // whatever the base class reports.
            return super.hasChanged()
                    || width != 0
                    || height != 0
                    || hasWidth
                    || hasHeight
                    ;
        }
    }

    @Override
    protected ItemState initState() {
        return new LayerSizeState();
    }

    @Override
    public LayerSizeState getState() {
        return (LayerSizeState) super.getState();
    }

    @Override
    protected ItemChanges initChanges(ItemState state1, ItemState state2) {
        return new LayerSizeChanges((LayerSizeState) state1, (LayerSizeState) state2);
    }

    @Override
    public LayerSizeChanges getChanges(ItemState state2, ItemState state1) {
        return (LayerSizeChanges) super.getChanges(state2, state1);
    }

    @Override
    public LayerSizeChanges getChanges(ItemState state1) {
        return (LayerSizeChanges) super.getChanges(state1);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject root = super.toJSON();
        // Unset dimensions are omitted; set ones go through DoubleValue.round with 6 digits.
        int digits = 6;
        if (hasWidth()) {
            root.put(KEY_WIDTH, DoubleValue.round(getWidth(), digits));
        }
        if (hasHeight()) {
            root.put(KEY_HEIGHT, DoubleValue.round(getHeight(), digits));
        }
        return root;
    }

    @Override
    public void fromJSON(JSONObject root) {
        super.fromJSON(root);
        // An absent key clears the dimension, so {} leaves both dimensions unset while keeping
        // their stored numbers.
        if (root.has(KEY_WIDTH)) {
            setWidth(root.getDouble(KEY_WIDTH));
        } else {
            clearWidth();
        }
        if (root.has(KEY_HEIGHT)) {
            setHeight(root.getDouble(KEY_HEIGHT));
        } else {
            clearHeight();
        }
    }
}

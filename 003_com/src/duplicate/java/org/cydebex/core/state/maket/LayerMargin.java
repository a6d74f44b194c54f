/*
 * Keeps four optional margins (left, top, right, bottom), each stored as a double paired with a
 * flag that says whether that side is set. A side whose flag is off reads as null through the
 * OrNull getters. Setters that take a number raise the flag, the clear methods only lower it, and
 * the Double overloads treat null as a clear. LayerMarginState copies all eight values and
 * LayerMarginChanges compares two copies. toJSON writes only the set sides and fromJSON clears any
 * side missing from its input, so unset sides stay unset across a round trip.
 */
package org.cydebex.core.state.maket;

import org.cydebex.core.state.BooleanValue;
import org.cydebex.core.state.DoubleValue;
import org.cydebex.core.state.State;
import org.json.JSONObject;

public class LayerMargin extends State {

    public static final String KEY_LEFT = "left";
    public static final String KEY_TOP = "top";
    public static final String KEY_RIGHT = "right";
    public static final String KEY_BOTTOM = "bottom";

    /**
     * Each side is a value and flag pair; every side starts at 0.0 with its flag off, so a new
     * margin reports all four sides as null.
     */
    private final DoubleValue mLeft;
    private final BooleanValue mHasLeft;
    private final DoubleValue mTop;
    private final BooleanValue mHasTop;
    private final DoubleValue mRight;
    private final BooleanValue mHasRight;
    private final DoubleValue mBottom;
    private final BooleanValue mHasBottom;

    public LayerMargin() {
        super();
        mLeft = new DoubleValue(this, 0.0, 0.0);
        mHasLeft = new BooleanValue(this, false, false);

        mTop = new DoubleValue(this, 0.0, 0.0);
        mHasTop = new BooleanValue(this, false, false);

        mRight = new DoubleValue(this, 0.0, 0.0);
        mHasRight = new BooleanValue(this, false, false);

        mBottom = new DoubleValue(this, 0.0, 0.0);
        mHasBottom = new BooleanValue(this, false, false);
    }

    public LayerMargin(Double left, Double top, Double right, Double bottom) {
        this();
        set(left, top, right, bottom);
    }

    public LayerMargin(LayerMargin origin) {
        this();
        set(origin);
    }

    /**
     * Restores each side from a snapshot and clears the sides that were unset instead of copying
     * their stored number, so the result differs from a new margin only where the snapshot had a
     * side set.
     */
    public LayerMargin(LayerMarginState state) {
        this();

        if (state.hasLeft) {
            setLeft(state.left);
        } else {
            clearLeft();
        }

        if (state.hasTop) {
            setTop(state.top);
        } else {
            clearTop();
        }

        if (state.hasRight) {
            setRight(state.right);
        } else {
            clearRight();
        }

        if (state.hasBottom) {
            setBottom(state.bottom);
        } else {
            clearBottom();
        }
    }

    public double getLeft() {
        return mLeft.get();
    }

    public boolean hasLeft() {
        return mHasLeft.get();
    }

    /**
     * Storing the number and raising the flag together is what makes hasLeft true; top, right and
     * bottom repeat the same pairing.
     */
    public void setLeft(double value) {
        mLeft.set(value);
        mHasLeft.set(true);
    }

    /**
     * Lowers only the flag; the old number stays in mLeft, so getLeft still returns it and a later
     * snapshot still carries it.
     */
    public void clearLeft() {
        mHasLeft.set(false);
    }

    /**
     * Boxes the number only when the side is set; for example, left 12.5 with the flag off returns
     * null.
     */
    public Double getLeftOrNull() {
        return hasLeft() ? getLeft() : null;
    }

    /**
     * Null clears the side; any other value is unboxed and passed to the primitive setter, which
     * raises the flag.
     */
    public void setLeft(Double value) {
        if (value == null) {
            clearLeft();
        } else {
            setLeft((double) value);
        }
    }

    public double getTop() {
        return mTop.get();
    }

    public boolean hasTop() {
        return mHasTop.get();
    }

    public void setTop(double value) {
        mTop.set(value);
        mHasTop.set(true);
    }

    public void clearTop() {
        mHasTop.set(false);
    }

    public Double getTopOrNull() {
        return hasTop() ? getTop() : null;
    }

    public void setTop(Double value) {
        if (value == null) {
            clearTop();
        } else {
            setTop((double) value);
        }
    }

    public double getRight() {
        return mRight.get();
    }

    public boolean hasRight() {
        return mHasRight.get();
    }

    public void setRight(double value) {
        mRight.set(value);
        mHasRight.set(true);
    }

    public void clearRight() {
        mHasRight.set(false);
    }

    public Double getRightOrNull() {
        return hasRight() ? getRight() : null;
    }

    public void setRight(Double value) {
        if (value == null) {
            clearRight();
        } else {
            setRight((double) value);
        }
    }

    public double getBottom() {
        return mBottom.get();
    }

    public boolean hasBottom() {
        return mHasBottom.get();
    }

    public void setBottom(double value) {
        mBottom.set(value);
        mHasBottom.set(true);
    }

    public void clearBottom() {
        mHasBottom.set(false);
    }

    public Double getBottomOrNull() {
        return hasBottom() ? getBottom() : null;
    }

    public void setBottom(Double value) {
        if (value == null) {
            clearBottom();
        } else {
            setBottom((double) value);
        }
    }

    /**
     * Each argument goes through its Double setter, so set(4.0, null, 4.0, null) sets left and
     * right and clears top and bottom; it returns this so calls can be chained.
     */
    public LayerMargin set(Double left, Double top, Double right, Double bottom) {
        setLeft(left);
        setTop(top);
        setRight(right);
        setBottom(bottom);
        return this;
    }

    /**
     * This primitive overload sets all four sides and raises every flag; Java picks it over the
     * Double overload when all arguments are primitives.
     */
    public LayerMargin set(double left, double top, double right, double bottom) {
        setLeft(left);
        setTop(top);
        setRight(right);
        setBottom(bottom);
        return this;
    }

    /**
     * Copies side by side and clears wherever the origin is unset, so the stored number of an
     * unset side is not copied.
     */
    public void set(LayerMargin origin) {
        if (origin.hasLeft()) {
            setLeft(origin.getLeft());
        } else {
            clearLeft();
        }

        if (origin.hasTop()) {
            setTop(origin.getTop());
        } else {
            clearTop();
        }

        if (origin.hasRight()) {
            setRight(origin.getRight());
        } else {
            clearRight();
        }

        if (origin.hasBottom()) {
            setBottom(origin.getBottom());
        } else {
            clearBottom();
        }
    }

    @Override
    public String toString() {
        // Unset sides print as null, for example [left=null,top=5.0,right=null,bottom=5.0].
        return "LayerMargin@" + hashCode() + "[" +
                "left=" + getLeftOrNull() + "," +
                "top=" + getTopOrNull() + "," +
                "right=" + getRightOrNull() + "," +
                "bottom=" + getBottomOrNull() + "" +
                "]";
    }

    @Override
    protected ItemState initState() {
        return new LayerMarginState();
    }

    @Override
    public LayerMarginState getState() {
        // Narrows the base result to LayerMarginState so callers can read its fields without a
        // cast.
        return (LayerMarginState) super.getState();
    }

    @Override
    protected ItemChanges initChanges(ItemState state1, ItemState state2) {
        return new LayerMarginChanges((LayerMarginState) state1, (LayerMarginState) state2);
    }

    @Override
    public LayerMarginChanges getChanges(ItemState state1, ItemState state2) {
        return (LayerMarginChanges) super.getChanges(state1, state2);
    }

    @Override
    public LayerMarginChanges getChanges(ItemState state) {
        return (LayerMarginChanges) super.getChanges(state);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject d = super.toJSON();

        // Only set sides are written, so an unset side leaves no key at all; each number passes
        // through DoubleValue.round with 6 as its second argument.
        if (hasLeft()) {
            d.put(KEY_LEFT, DoubleValue.round(getLeft(), 6));
        }
        if (hasTop()) {
            d.put(KEY_TOP, DoubleValue.round(getTop(), 6));
        }
        if (hasRight()) {
            d.put(KEY_RIGHT, DoubleValue.round(getRight(), 6));
        }
        if (hasBottom()) {
            d.put(KEY_BOTTOM, DoubleValue.round(getBottom(), 6));
        }

        return d;
    }

    @Override
    public void fromJSON(JSONObject data) {
        super.fromJSON(data);

        // An absent key clears that side, so reading back the output of toJSON restores both the
        // numbers and which sides were unset.
        if (data.has(KEY_LEFT)) {
            setLeft(data.getDouble(KEY_LEFT));
        } else {
            clearLeft();
        }

        if (data.has(KEY_TOP)) {
            setTop(data.getDouble(KEY_TOP));
        } else {
            clearTop();
        }

        if (data.has(KEY_RIGHT)) {
            setRight(data.getDouble(KEY_RIGHT));
        } else {
            clearRight();
        }

        if (data.has(KEY_BOTTOM)) {
            setBottom(data.getDouble(KEY_BOTTOM));
        } else {
            clearBottom();
        }
    }

    /**
     * This is an inner class, so its constructor reads the enclosing margin's current flags and
     * numbers; the final fields keep each state a fixed copy even if the margin changes later.
     */
    public class LayerMarginState extends ItemState {

        public final boolean hasLeft;
        public final double left;

        public final boolean hasTop;
        public final double top;

        public final boolean hasRight;
        public final double right;

        public final boolean hasBottom;
        public final double bottom;

        protected LayerMarginState() {
            super();

            hasLeft = hasLeft();
            left = getLeft();

            hasTop = hasTop();
            top = getTop();

            hasRight = hasRight();
            right = getRight();

            hasBottom = hasBottom();
            bottom = getBottom();
        }

        public Double getLeftOrNull() {
            return hasLeft ? left : null;
        }

        public Double getTopOrNull() {
            return hasTop ? top : null;
        }

        public Double getRightOrNull() {
            return hasRight ? right : null;
        }

        public Double getBottomOrNull() {
            return hasBottom ? bottom : null;
        }
    }

    public class LayerMarginChanges extends ItemChanges {

        public final double left;
        public final double top;
        public final double right;
        public final double bottom;

        public final boolean hasLeft;
        public final boolean hasTop;
        public final boolean hasRight;
        public final boolean hasBottom;

        protected LayerMarginChanges(LayerMarginState oldState, LayerMarginState newState) {
            super(oldState, newState);

            // Differences are old minus new, so left going from 10.0 to 4.0 gives 6.0; the stored
            // numbers are compared even for sides that are unset.
            left = oldState.left - newState.left;
            top = oldState.top - newState.top;
            right = oldState.right - newState.right;
            bottom = oldState.bottom - newState.bottom;

            // Each flag field is true when that side switched between set and unset; clearLeft
            // alone, for example, leaves left at 0 but makes hasLeft true.
            hasLeft = oldState.hasLeft != newState.hasLeft;
            hasTop = oldState.hasTop != newState.hasTop;
            hasRight = oldState.hasRight != newState.hasRight;
            hasBottom = oldState.hasBottom != newState.hasBottom;
        }

        @Override
        public boolean hasChanged() {
            // Any nonzero difference or any flipped flag counts as a change, added to whatever the
            // base class reports.
            return super.hasChanged() ||
                    left != 0 ||
                    top != 0 ||
                    right != 0 ||
                    bottom != 0 ||

                    hasLeft ||
                    hasTop ||
                    hasRight ||
                    hasBottom
                    ;
        }
    }
}

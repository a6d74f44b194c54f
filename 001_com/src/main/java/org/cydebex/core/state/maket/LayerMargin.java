/*
 * Keeps four optional margin sides (left, top, right, bottom) as State, each held as a double plus
 * a flag saying whether the side is set. Primitive setters store a number and mark the side set,
 * boxed setters treat null as clear, and the OrNull getters turn an unset side back into null.
 * LayerMarginState snapshots all eight values, and LayerMarginChanges subtracts two snapshots side
 * by side and records presence flips. toJSON and fromJSON write only the set sides and treat
 * missing keys as unset. The top, right and bottom sides repeat the left side's methods exactly.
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
     * Each side is a pair: the number and a flag saying whether it is set. Clearing drops only the
     * flag, so the number stays stored and getLeft keeps returning it; hasLeft is what tells
     * whether the side counts.
     */
    private final DoubleValue left = new DoubleValue(this, 0.0, 0.0);
    private final BooleanValue leftSet = new BooleanValue(this, false, false);

    private final DoubleValue top = new DoubleValue(this, 0.0, 0.0);
    private final BooleanValue topSet = new BooleanValue(this, false, false);

    private final DoubleValue right = new DoubleValue(this, 0.0, 0.0);
    private final BooleanValue rightSet = new BooleanValue(this, false, false);

    private final DoubleValue bottom = new DoubleValue(this, 0.0, 0.0);
    private final BooleanValue bottomSet = new BooleanValue(this, false, false);

    public LayerMargin() {
        super();
    }

    /**
     * Null arguments leave that side unset, so new LayerMargin(4.0, null, null, null) sets only
     * left.
     */
    public LayerMargin(Double left, Double top, Double right, Double bottom) {
        this();
        set(left, top, right, bottom);
    }

    public LayerMargin(LayerMargin margin) {
        this();
        set(margin);
    }

    /**
     * Rebuilds from a snapshot. A side that is unset in the snapshot is cleared rather than given
     * the snapshot's stored number.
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
        return left.get();
    }

    public boolean hasLeft() {
        return leftSet.get();
    }

    /**
     * This primitive overload always marks the side set. So setLeft(0) differs from clearLeft,
     * even though getLeft returns 0 on a fresh object and after this call.
     */
    public void setLeft(double _left) {
        left.set(_left);
        leftSet.set(true);
    }

    public void clearLeft() {
        leftSet.set(false);
    }

    /**
     * Boxes the value only when the side is set; toString uses this to print null for unset sides.
     */
    public Double getLeftOrNull() {
        return hasLeft() ? getLeft() : null;
    }

    /**
     * In this boxed overload, null clears and anything else delegates to the primitive setter. A
     * literal such as setLeft(5.0) picks the primitive overload, while a Double variable picks
     * this one.
     */
    public void setLeft(Double left) {
        if (left == null) {
            clearLeft();
        } else {
            setLeft(left.doubleValue());
        }
    }

    public double getTop() {
        return top.get();
    }

    public boolean hasTop() {
        return topSet.get();
    }

    public void setTop(double _top) {
        top.set(_top);
        topSet.set(true);
    }

    public void clearTop() {
        topSet.set(false);
    }

    public Double getTopOrNull() {
        return hasTop() ? getTop() : null;
    }

    public void setTop(Double top) {
        if (top == null) {
            clearTop();
        } else {
            setTop(top.doubleValue());
        }
    }

    public double getRight() {
        return right.get();
    }

    public boolean hasRight() {
        return rightSet.get();
    }

    public void setRight(double _right) {
        right.set(_right);
        rightSet.set(true);
    }

    public void clearRight() {
        rightSet.set(false);
    }

    public Double getRightOrNull() {
        return hasRight() ? getRight() : null;
    }

    public void setRight(Double right) {
        if (right == null) {
            clearRight();
        } else {
            setRight(right.doubleValue());
        }
    }

    public double getBottom() {
        return bottom.get();
    }

    public boolean hasBottom() {
        return bottomSet.get();
    }

    public void setBottom(double _bottom) {
        bottom.set(_bottom);
        bottomSet.set(true);
    }

    public void clearBottom() {
        bottomSet.set(false);
    }

    public Double getBottomOrNull() {
        return hasBottom() ? getBottom() : null;
    }

    public void setBottom(Double bottom) {
        if (bottom == null) {
            clearBottom();
        } else {
            setBottom(bottom.doubleValue());
        }
    }

    /**
     * Routes through the boxed setters, so any null argument clears that side; returns this for
     * chaining.
     */
    public LayerMargin set(Double left, Double top, Double right, Double bottom) {
        setLeft(left);
        setTop(top);
        setRight(right);
        setBottom(bottom);
        return this;
    }

    /**
     * Sets all four sides and marks each one as set.
     */
    public LayerMargin set(double left, double top, double right, double bottom) {
        setLeft(left);
        setTop(top);
        setRight(right);
        setBottom(bottom);
        return this;
    }

    /**
     * Copies presence as well as numbers. An unset side in margin clears the side here without
     * copying margin's stale number.
     */
    public void set(LayerMargin margin) {
        if (margin.hasLeft()) {
            setLeft(margin.getLeft());
        } else {
            clearLeft();
        }
        if (margin.hasTop()) {
            setTop(margin.getTop());
        } else {
            clearTop();
        }
        if (margin.hasRight()) {
            setRight(margin.getRight());
        } else {
            clearRight();
        }
        if (margin.hasBottom()) {
            setBottom(margin.getBottom());
        } else {
            clearBottom();
        }
    }

    @Override
    public String toString() {
        return "LayerMargin@" + hashCode()
                + "[left=" + getLeftOrNull()
                + ",top=" + getTopOrNull()
                + ",right=" + getRightOrNull()
                + ",bottom=" + getBottomOrNull()
                + "]";
    }

    public class LayerMarginState extends ItemState {
        public final boolean hasLeft;
        public final double left;

        public final boolean hasTop;
        public final double top;

        public final boolean hasRight;
        public final double right;

        public final boolean hasBottom;
        public final double bottom;

        /**
         * Copies all eight fields from the enclosing margin at construction, including the stale
         * numbers of unset sides. Later edits to the margin therefore do not alter the snapshot.
         */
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
            return hasLeft
                    ? left
                    : null;
        }

        public Double getTopOrNull() {
            return hasTop
                    ? top
                    : null;
        }

        public Double getRightOrNull() {
            return hasRight
                    ? right
                    : null;
        }

        public Double getBottomOrNull() {
            return hasBottom
                    ? bottom
                    : null;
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

        protected LayerMarginChanges(LayerMarginState state1, LayerMarginState state2) {
            super(state1, state2);
            // Deltas are state1 minus state2: left 10 in state1 and 4 in state2 gives left 6. The
            // numbers are compared even for sides that are unset.
            left = state1.left - state2.left;
            top = state1.top - state2.top;
            right = state1.right - state2.right;
            bottom = state1.bottom - state2.bottom;

            // These flags are true when a side's presence differs between the two snapshots, so
            // clearing a side with no numeric change still counts.
            hasLeft = state1.hasLeft != state2.hasLeft;
            hasTop = state1.hasTop != state2.hasTop;
            hasRight = state1.hasRight != state2.hasRight;
            hasBottom = state1.hasBottom != state2.hasBottom;
        }

        @Override
        public boolean hasChanged() {
            // Any non-zero delta or presence flip reports a change. The comparison is exact, so
            // 0.1+0.2 against 0.3 counts as changed.
            return super.hasChanged()
                    || left != 0
                    || top != 0
                    || right != 0
                    || bottom != 0
                    || hasLeft
                    || hasTop
                    || hasRight
                    || hasBottom
                    ;
        }
    }

    @Override
    protected ItemState initState() {
        return new LayerMarginState();
    }

    /**
     * Narrows the base snapshot to LayerMarginState; the cast holds as long as the base class
     * builds its snapshots through initState.
     */
    @Override
    public LayerMarginState getState() {
        return (LayerMarginState) super.getState();
    }

    @Override
    protected ItemChanges initChanges(ItemState state1, ItemState state2) {
        return new LayerMarginChanges((LayerMarginState) state1, (LayerMarginState) state2);
    }

    @Override
    public LayerMarginChanges getChanges(ItemState state2, ItemState state1) {
        return (LayerMarginChanges) super.getChanges(state2, state1);
    }

    @Override
    public LayerMarginChanges getChanges(ItemState state1) {
        return (LayerMarginChanges) super.getChanges(state1);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject root = super.toJSON();
        // Only the set sides are written, each passed through DoubleValue.round with 6 digits;
        // unset sides produce no key at all.
        int digits = 6;
        if (hasLeft()) {
            root.put(KEY_LEFT, DoubleValue.round(getLeft(), digits));
        }
        if (hasTop()) {
            root.put(KEY_TOP, DoubleValue.round(getTop(), digits));
        }
        if (hasRight()) {
            root.put(KEY_RIGHT, DoubleValue.round(getRight(), digits));
        }
        if (hasBottom()) {
            root.put(KEY_BOTTOM, DoubleValue.round(getBottom(), digits));
        }
        return root;
    }

    @Override
    public void fromJSON(JSONObject root) {
        super.fromJSON(root);
        // A missing key clears that side, so {"left": 2} leaves top, right and bottom unset.
        // fromJSON(toJSON()) therefore round-trips presence, while an unset side's stored number
        // is kept.
        if (root.has(KEY_LEFT)) {
            setLeft(root.getDouble(KEY_LEFT));
        } else {
            clearLeft();
        }
        if (root.has(KEY_TOP)) {
            setTop(root.getDouble(KEY_TOP));
        } else {
            clearTop();
        }
        if (root.has(KEY_RIGHT)) {
            setRight(root.getDouble(KEY_RIGHT));
        } else {
            clearRight();
        }
        if (root.has(KEY_BOTTOM)) {
            setBottom(root.getDouble(KEY_BOTTOM));
        } else {
            clearBottom();
        }
    }
}

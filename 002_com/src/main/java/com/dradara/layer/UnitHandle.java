/*
 * Base for overlay layers tied to one selected VisibleUnit. A handle runs on that unit's player,
 * keeps its own offset point, and adds the selected unit's state to its own. The getItem and
 * getChanges overrides narrow the inherited results to handle types, which subclasses must
 * produce. Shared colours and strokes are kept as constants for drawing.
 */
package com.dradara.layer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

import org.cydebex.core.state.ScalablePoint;
import org.cydebex.core.state.State;

public abstract class UnitHandle<T extends VisibleUnit> extends Layer {

    protected static final Color BLACK = java.awt.Color.BLACK;
    protected static final Color WHITE = java.awt.Color.WHITE;
    protected static final Color YELLOW = java.awt.Color.YELLOW;

    /**
     * The dash array {8} draws 8 units on and 8 off, starting at phase 0.
     */
    protected static final Stroke DASHED_STROKE = new java.awt.BasicStroke(
            1.0f, java.awt.BasicStroke.CAP_BUTT, java.awt.BasicStroke.JOIN_BEVEL, 0.0f,
            new float[]{8.0f}, 0.0f
    );

    /**
     * Phase 8 shifts the same pattern by one dash, so its dashes fall in the gaps of
     * DASHED_STROKE. Drawing both in two colours gives an alternating outline.
     */
    protected static final Stroke DASHED_OFFSET_STROKE = new java.awt.BasicStroke(
            1.0f, java.awt.BasicStroke.CAP_BUTT, java.awt.BasicStroke.JOIN_BEVEL, 0.0f,
            new float[]{8.0f}, 8.0f
    );

    protected static final Stroke SOLID_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND);

    private final T selectedUnit;

    private final ScalablePoint offsetPosition;

    protected UnitHandle(T selectedUnit, String name) {
        // The handle uses the selected unit's player, so a null selected unit fails here with a
        // NullPointerException.
        super(selectedUnit.getPlayer(), name);

        this.offsetPosition = new ScalablePoint();
        this.selectedUnit = selectedUnit;
    }

    public T getSelectedUnit() {
        return selectedUnit;
    }

    public ScalablePoint getOffsetPosition() {
        return offsetPosition;
    }

    public abstract class UnitHandleState extends LayerState {
        public final VisibleUnit.VisibleUnitState selectedUnitState;

        protected UnitHandleState() {
            super();
            // Captured in the handle's state, so each handle snapshot also holds the selected
            // unit's state from that moment.
            this.selectedUnitState = getSelectedUnit().getState();
        }

        @Override
        public UnitHandle getOwner() {
            return UnitHandle.this;
        }
    }

    @Override
    public UnitHandleState getState() {
        return (UnitHandleState) super.getState();
    }

    public abstract class UnitHandleChanges extends LayerChanges {
        protected UnitHandleChanges(LayerState prevState, LayerState currState) {
            super(prevState, currState);
        }
    }

    public final UnitHandleChanges diffStates(State.ItemState prevState, State.ItemState currState) {
        return (UnitHandleChanges) super.getChanges(prevState, currState);
    }

    public abstract class UnitHandleItem extends LayerItem {

        public UnitHandleItem(UnitChanges changes, UnitItem prevItem) {
            super(changes, prevItem);
        }
    }

    public final UnitHandleItem createHandleItem(UnitItem prevItem) {
        // The cast relies on the subclass's createItem returning a UnitHandleItem.
        return (UnitHandleItem) super.getItem(prevItem);
    }

    @Override
    public final VisibleUnit.VisibleUnitItem getItem(UnitItem prevItem) {
        // Final, so every item request on a handle goes through createHandleItem.
        return createHandleItem(prevItem);
    }

    @Override
    public State.ItemChanges getChanges(State.ItemState prevState, State.ItemState currState) {
        // Routed through diffStates, so the result is always narrowed to UnitHandleChanges.
        return diffStates(prevState, currState);
    }
}

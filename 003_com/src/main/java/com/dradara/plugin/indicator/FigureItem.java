/*
 * Wraps one figure of an indicator as a selector state, keyed so that figures with equal names
 * still get distinct keys. When the item is removed as a child, it also removes its figure from
 * the owning indicator node's indicator. The factory overrides always build the nested
 * FigureState, FigureChanges and FigureTransition, so the framework's casts on these objects hold.
 */
package com.dradara.plugin.indicator;

import com.dradara.clip.ClipState;
import com.dradara.clip.indicator.IndicatorNode;
import com.dradara.figure.state.SelectorState;
import com.dradara.figure.state.VisualItem;
import com.dradara.layer.Unit;
import com.dradara.sdk.IIndicator;
import com.dradara.sdk.Indicator;
import com.dradara.sdk.figures.Figure;

import java.awt.image.BufferedImage;

import org.cydebex.core.state.State;

public final class FigureItem extends SelectorState {

    private final IndicatorNode owner;
    private final Figure<?> figure;

    /**
     * @param _owner_widget - parent indicator widget
     * @param _figure - figure shown by this item
     */
    public FigureItem(ClipState _owner, IndicatorNode _owner_widget, Figure _figure) {
        // The key is the figure name, "#" and its identity hash in decimal: a figure named "Line"
        // with identity hash 4711 gives "Line#4711".
        super(_owner, _figure.getName() + "#" + System.identityHashCode(_figure));
        owner = _owner_widget;
        figure = _figure;
    }

    public final Figure<?> currentItemState() {
        return figure;
    }

    private IndicatorNode getOwner() {
        return owner;
    }

    private String getTitle() {
        return figure.getTitle();
    }

    @Override
    public final void onChildRemoved(Unit context) {
        // The base removal runs first. The figure is then dropped only when the indicator is an
        // Indicator, since removeFigure is declared there; other IIndicator implementations keep
        // the figure.
        super.onChildRemoved(context);
        IIndicator indicator = this.owner.getIndicator();
        if (indicator instanceof Indicator ind) {
            ind.removeFigure(figure);
        }
    }

    @Override
    protected final BufferedImage renderImage(Unit.UnitItem binding) {
        return null;
    }

    public final class FigureState extends SelectorState.SelectorItemState {
        protected FigureState() {
            super();
        }
    }

    public final class FigureChanges extends SelectorState.SelectorChanges {
        protected FigureChanges(FigureState currState, FigureState lastState) {
            super(FigureItem.this, currState, lastState);
        }
    }

    public final class FigureTransition extends SelectorState.SelectorBinding {
        protected FigureTransition(Unit.UnitChanges owner, Unit.UnitItem binding) {
            super(FigureItem.this, owner, binding);
        }
    }

    @Override
    protected final SelectorState.SelectorItemState createItemState() {
        return new FigureState();
    }

    @Override
    protected final State.ItemChanges initChanges(State.ItemState currState, State.ItemState lastState) {
        // Both states come from initState/createItemState, so they are FigureState; any other
        // ItemState would throw ClassCastException here.
        return new FigureChanges((FigureState) currState, (FigureState) lastState);
    }

    @Override
    protected final VisualItem.VisualRender createItem(Unit.UnitChanges owner,
            Unit.UnitItem binding) {
        return new FigureTransition(owner, binding);
    }

    @Override
    protected final State.ItemState initState() {
        // Delegating to createItemState keeps the initial state and later item states the same
        // type.
        return createItemState();
    }
}

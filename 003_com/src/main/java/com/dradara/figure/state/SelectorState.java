/*
 * Abstract VisualItem used as a selector. It takes its size from its parent when one exists, and
 * it records each attached Unit's size as a child state, removing it again on detach. Its state,
 * changes and binding are inner types. The changes and binding are also tied to a FigureItem
 * through qualified superclass constructors. initState goes through the overridable
 * createItemState, and each getter casts to SelectorItemState.
 */
package com.dradara.figure.state;

import org.cydebex.core.state.Size;
import org.cydebex.core.state.State;

import com.dradara.clip.ClipState;
import com.dradara.layer.Layer;
import com.dradara.layer.Unit;
import com.dradara.plugin.indicator.FigureItem;

/**
 * Selector whose size follows the parent item when one exists, and whose child states track attached
 * contexts by their sizes.
 */
public abstract class SelectorState extends VisualItem{

    protected SelectorState(final ClipState periodItem, final String code) {
        super(periodItem, code);
    }

    /**
     * getParent is read twice, so a parent item that changes in between could be missed.
     */
    @Override
    public final Size getSize() {
        if (this.getParent() != null) {
            return this.getParent().getSize();
        }
        return super.getSize();
    }

    @Override
    public final void onChildAdded(final Unit other) {
        super.onChildAdded(other);
        // The base handling runs before the size is recorded; onChildRemoved below follows the
        // same order.
        this.addChildState(other.getSize());
    }

    @Override
    public void onChildRemoved(final Unit other) {
        super.onChildRemoved(other);
        this.removeChildState(other.getSize());
    }

    /**
     * Overridable, but an override must return a SelectorItemState or a subclass of it, because
     * every state getter casts to that type.
     */
    protected SelectorItemState createItemState() {
        return new SelectorItemState();
    }

    public class SelectorItemState extends VisualItemState
    {
        protected SelectorItemState() {
            super();
        }
    }

    public class SelectorChanges extends VisualItemChanges
    {
        protected SelectorChanges(final FigureItem figureItem, final FigureItem.FigureState oldState, final FigureItem.FigureState newState) {
            // The superclass is an inner class of FigureItem, so the given figureItem becomes its
            // enclosing instance; a null figureItem throws NullPointerException.
            figureItem.super(oldState, newState);
        }
    }

    public class SelectorBinding extends VisualRender
    {
        protected SelectorBinding(final FigureItem figureItem, final UnitChanges nodeChanges, final UnitItem nodeBinding) {
            // Same qualified construction as SelectorChanges, binding this render to the given
            // FigureItem.
            figureItem.super(nodeChanges, nodeBinding);
        }

        private Layer.LayerState getEventState() {
            // The state is cast to Layer.LayerState, which only holds for bindings whose state has
            // that type.
            return (Layer.LayerState)super.getState();
        }
    }
    
    
    @Override
    protected State.ItemState initState() {
        return this.createItemState();
    }
    
    private SelectorItemState currentItemState() {
        return (SelectorItemState)super.getState();
    }
    
    /**
     * These getters all return the same cast state object and differ only in declared return type.
     */
    public State.ItemState getItemState() {
        return (SelectorItemState)super.getState();
    }

    @Override
    public SelectorItemState getState() {
        return (SelectorItemState)super.getState();
    }
    
    public final UnitState getNodeState() {
        return (SelectorItemState)super.getState();
    }
}

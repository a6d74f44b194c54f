package com.dradara.figure.state;

import org.cydebex.core.state.IState;
import org.cydebex.core.state.Size;
import org.cydebex.core.state.State;

import com.dradara.widget.PeriodItem;
import com.dradara.plugin.indicator.FigureItem;

/**
 * Selector whose size follows the next item when one exists, and whose child states track attached
 * contexts by their sizes.
 */
public abstract class SelectorState extends VisualItem{

    protected SelectorState(final PeriodItem periodItem, final String code) {
        super(periodItem, code);
    }

    /**
     * getNext is read twice, so a next item that changes in between could be missed.
     */
    @Override
    public final Size getSize() {
        if (this.getNext() != null) {
            return this.getNext().getSize();
        }
        return super.getSize();
    }

    @Override
    public final void attachTo(final StateContext other) {
        super.attachTo(other);
        this.addChildState(other.getSize());
    }

    /**
     * Not final, so subclasses may extend detach; an override should still remove the size added
     * on attach.
     */
    @Override
    public void detachFrom(final StateContext other) {
        super.detachFrom(other);
        this.removeChildState(other.getSize());
    }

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
            // Qualified superclass constructor call: the changes object is bound to the given
            // FigureItem as its enclosing instance.
            figureItem.super(oldState, newState);
        }
    }

    public class SelectorBinding extends VisualRender
    {
        protected SelectorBinding(final FigureItem figureItem, final NodeChanges nodeChanges, final NodeBinding nodeBinding) {
            figureItem.super(nodeChanges, nodeBinding);
        }

        private EditorItemState getEventState() {
            return (EditorItemState)super.getTarget();
        }
    }
    
    
    /**
     * All of the state accessors below cast the visual state to SelectorItemState, so subclasses
     * that override createItemState must return that type.
     */
    @Override
    protected State.ItemState initState() {
        return this.createItemState();
    }
    
    private SelectorItemState currentItemState() {
        return (SelectorItemState)super.getVisualState();
    }
    
    @Override
    public State.ItemState getItemState() {
        return (SelectorItemState)super.getVisualState();
    }

    @Override
    public IState.IItemState getState() {
        return (SelectorItemState)super.getVisualState();
    }
    
    @Override
    public final NodeItemState getNodeState() {
        return (SelectorItemState)super.getVisualState();
    }
}

package com.dradara.figure.state;

import org.cydebex.core.state.IState;
import org.cydebex.core.state.Size;
import org.cydebex.core.state.State;

/**
 * Layer state whose size follows the parent editor when one is set, and whose child states track
 * attached contexts by their sizes.
 */
public abstract class LayerContainerState extends StateContext{

    private LayerContainerState(final Editor context, final String code) {
        super(context.getContext(), code);
    }

    private Editor getParentEditor() {
        return (Editor)super.getEditor();
    }

    /**
     * Falls back to this state's own size only while no parent editor is set.
     */
    @Override
    public final Size getSize() {
        final Editor parentEditor = getParentEditor();
        if (parentEditor != null) {
            return parentEditor.getSize();
        }
        return super.getSize();
    }

    /**
     * The base attach runs first, then the other context's size is added as a child state; detach
     * undoes both in the same order.
     */
    @Override
    public final void attachTo(final StateContext other) {
        super.attachTo(other);
        this.addChildState(other.getSize());
    }

    @Override
    public final void detachFrom(final StateContext other) {
        super.detachFrom(other);
        this.removeChildState(other.getSize());
    }

    private LayerItemState createItemState() {
        return new LayerItemState();
    }

    public final class LayerItemState extends NodeItemState
    {
    }

    public final class LayerChanges extends NodeChanges
    {
        private LayerChanges(final NodeItemState oldState, final NodeItemState newState) {
            super(oldState, newState);
        }
    }

    public final class LayerBinding extends NodeBinding
    {
        private LayerBinding(final NodeChanges nodeChanges, final NodeBinding nodeBinding) {
            super(nodeChanges, nodeBinding);
        }

        private EditorItemState getEventState() {
            return (EditorItemState)super.getTarget();
        }
    }

    @Override
    protected State.ItemState initState() {
        return new LayerItemState();
    }
    private LayerItemState currentItemState() {
        return (LayerItemState)super.getNodeState();
    }
    
    /**
     * Every state accessor returns the same node state, cast to LayerItemState, so it must have
     * been created by initState.
     */
    @Override
    public IState.IItemState getState() {final LayerItemState state = (LayerItemState)super.getNodeState(); return state;}
    
    @Override
    public State.ItemState getItemState() {return (LayerItemState)super.getNodeState();}
    
    @Override
    public State.ItemChanges getChanges(final State.ItemState state, final State.ItemState state2) {return super.getChanges(state, state2);}
    
}

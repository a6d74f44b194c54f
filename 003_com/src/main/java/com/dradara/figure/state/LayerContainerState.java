/*
 * Abstract Unit tied to a Layer's player that takes its size from a parent Layer when it has one
 * and falls back to its own size otherwise. Adding or removing a child Unit also adds or removes a
 * child state built from that child's size. Its state, changes and binding are inner classes, and
 * getState casts the base state to the LayerItemState that initState creates.
 */
package com.dradara.figure.state;

import com.dradara.layer.Layer;
import com.dradara.layer.Unit;

import org.cydebex.core.state.Size;
import org.cydebex.core.state.State;

public abstract class LayerContainerState extends Unit{

    private LayerContainerState(final Layer context, final String code) {
        // Only the Layer's player and the code reach the Unit constructor; the Layer is not stored
        // here.
        super(context.getPlayer(), code);
    }

    private Layer getParentEditor() {
        // The parent is cast to Layer, so a parent of any other type throws ClassCastException.
        return (Layer)super.getParent();
    }

    @Override
    public final Size getSize() {
        // With no parent the size comes from the Unit base, so a detached container keeps its own
        // size.
        final Layer parentEditor = getParentEditor();
        if (parentEditor != null) {
            return parentEditor.getSize();
        }
        return super.getSize();
    }

    @Override
    public final void onChildAdded(final Unit other) {
        // The base handling runs first, then the child's size is recorded as a child state;
        // removal below follows the same order.
        super.onChildAdded(other);
        this.addChildState(other.getSize());
    }

    @Override
    public final void onChildRemoved(final Unit other) {
        super.onChildRemoved(other);
        this.removeChildState(other.getSize());
    }

    private LayerItemState createItemState() {
        return new LayerItemState();
    }

    public final class LayerItemState extends UnitState
    {
    }

    public final class LayerChanges extends UnitChanges
    {
        private LayerChanges(final UnitState oldState, final UnitState newState) {
            super(oldState, newState);
        }
    }

    public final class LayerBinding extends UnitItem
    {
        private LayerBinding(final UnitChanges nodeChanges, final UnitItem nodeBinding) {
            super(nodeChanges, nodeBinding);
        }

        private Layer.LayerState getEventState() {
            // The binding's state is cast to Layer.LayerState, so it only works for bindings whose
            // state has that type.
            return (Layer.LayerState)super.getState();
        }
    }

    @Override
    protected State.ItemState initState() {
        // This state is what getState and getItemState cast to LayerItemState.
        return new LayerItemState();
    }
    private LayerItemState currentItemState() {
        return (LayerItemState)super.getState();
    }
    
    @Override
    public LayerItemState getState() {final LayerItemState state = (LayerItemState)super.getState(); return state;}
    
    public State.ItemState getItemState() {return (LayerItemState)super.getState();}
    
    @Override
    public State.ItemChanges getChanges(final State.ItemState state, final State.ItemState state2) {return super.getChanges(state, state2);}
    
}

/*
 * An effect unit drawn over a layer. While it has a parent, getSize returns the parent layer's
 * size, and it falls back to the unit's own size only when no parent is set. When a child unit is
 * added or removed, the base notification runs first, and then that child's size is passed to
 * addChildState or removeChildState on this effect. Its state, changes and item types only narrow
 * return types of the unit base types, and an effect item reports a layer item as its parent.
 */
package com.dradara.layer;

import org.cydebex.core.state.Size;
import org.cydebex.core.state.State;

/**
 * Эффект поверх слоя.
 * <p>
 * Размер эффекта берётся у родительского слоя, если он задан.
 */
public abstract class EffectFigure extends Unit {

    private EffectFigure(Layer parent, String typeName) {
        super(parent.getPlayer(), typeName);
    }

    @Override
    public Layer getParent() {
        return (Layer) super.getParent();
    }

    @Override
    public Size getSize() {
        if (getParent() != null) {
            return getParent().getSize();
        }
        return super.getSize();
    }

    @Override
    public final void onChildAdded(Unit child) {
        super.onChildAdded(child);
        addChildState(child.getSize());
    }

    @Override
    public final void onChildRemoved(Unit child) {
        super.onChildRemoved(child);
        removeChildState(child.getSize());
    }

    public class EffectState extends UnitState {
    }

    public final class EffectChanges extends UnitChanges {
        private EffectChanges(UnitState oldState, UnitState newState) {
            super(oldState, newState);
        }
    }

    public final class EffectItem extends UnitItem {
        private EffectItem(UnitChanges changes, UnitItem prevItem) {
            super(changes, prevItem);
        }

        @Override
        public final Layer.LayerItem getParent() {
            return (Layer.LayerItem) super.getParent();
        }
    }

    @Override
    protected State.ItemState initState() {
        return isAutoSized();
    }

    private EffectState isAutoSized() {
        return new EffectState();
    }

    @Override
    public EffectState getState() {
        return (EffectState) super.getState();
    }

    @Override
    public State.ItemChanges getChanges(State.ItemState oldState, State.ItemState newState) {
        return super.getChanges(oldState, newState);
    }
}

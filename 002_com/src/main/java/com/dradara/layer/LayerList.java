/*
 * A child list owned by a layer. It attaches each added unit to that layer and asks the layer to
 * update its session after each attach or detach. Removal always notifies the unit and clears its
 * parent. It also offers lookup by identity, one-step reordering through moveTo, and updateAll,
 * which resets units in list order.
 */
package com.dradara.layer;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainerChildList;

public class LayerList<T extends Unit> extends StateContainerChildList<T> {

    public LayerList(Layer parent) {
        super(parent);
    }

    @Override
    public Layer getParent() {
        return (Layer) super.getParent();
    }

    private void handleAdded(T unit) {
        super.onAdded(unit);
        Layer parent = getParent();
        // A unit that already has a parent keeps it, and then no notification or session update
        // happens.
        if (unit.getParent() != null) {
            return;
        }
        unit.setParent(parent);
        unit.onChildAdded(parent);
        getParent().updateSession();
    }

    private void handleRemoved(T unit) {
        super.onRemoved(unit);
        Layer parent = getParent();
        unit.onChildRemoved(parent);
        unit.setParent(null);
        getParent().updateSession();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onRemoved(T object) {
        handleRemoved((T) object);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onAdded(T object) {
        handleAdded((T) object);
    }

    public final int indexOf(T unit) {
        for (int i = 0; i < size(); i++) {
            T current = (T) get(i);
            if (current == unit) {
                return i;
            }
        }
        return -1;
    }

    public final boolean moveUp(T unit) {
        int index = indexOf(unit);
        if (index > 0) {
            return moveTo(index, index - 1);
        }
        return false;
    }

    /**
     * Сдвинуть элемент на одну позицию к концу списка.
     *
     * @param unit элемент для сдвига
     * @return true если сдвиг выполнен
     */
    public final boolean moveDown(T unit) {
        int index = indexOf(unit);
        // Example: with three units, index 2 is already last, so the call returns false; an absent
        // unit gives -1 and also false.
        if (index >= 0 && index < size() - 1) {
            return moveTo(index, index + 1);
        }
        return false;
    }

    public final void updateAll() {
        for (Object unit : this) {
            ((Unit) unit).reset();
        }
    }
}

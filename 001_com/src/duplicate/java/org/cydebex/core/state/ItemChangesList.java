/*
 * Diffs two lists of item snapshots by owner. Items present in both lists get a per-owner changes
 * object, items only in the current list count as added, and items only in the previous list count
 * as removed. Each category is kept as a right-sized array, or null when it is empty. Iteration,
 * size and get cover only the per-owner changes, and hasChanged is true when any of them reports a
 * change or the set of owners differs.
 */
package org.cydebex.core.state;

import java.util.Iterator;

public class ItemChangesList<T extends State.ItemChanges> implements Iterable<T> {
    private final State.ItemChanges[] changes;
    private final State.ItemState[] added;

    private final State.ItemState[] removed;

    private final boolean changed;

    public ItemChangesList(ItemStateList state, ItemStateList prevState) {
        boolean anyChanged = false;

        int changedIdx = 0;
        int addedIdx = 0;
        int removedIdx = 0;

        int cc = state.size();
        int pc = prevState.size();

        // массивы выделяются с запасом, а затем обрезаются до фактического размера
        State.ItemChanges[] changedArray = new State.ItemChanges[cc];
        State.ItemState[] addedArray = new State.ItemState[cc];
        State.ItemState[] removedArray = new State.ItemState[pc];

        // For previous owners A, B and current owners B, C, this loop puts B's changes in
        // changedArray and C in addedArray; the second loop finds A missing from the current list
        // and marks it removed.
        for (int i = 0; i < cc; i++) {
            State.ItemState iState = state.get(i);
            // Matching is by owner, not by position, so reordering alone produces no added or
            // removed entries.
            State.ItemState pState = prevState.find(iState.getOwner());
            if (pState != null) {
                // элемент был в предыдущем состоянии
                changedArray[changedIdx] = iState.getOwner().getChanges(iState, pState);
                if (changedArray[changedIdx].hasChanged()) {
                    anyChanged = true;
                }
                changedIdx++;
            } else {
                // был добавлен новый элемент
                addedArray[addedIdx++] = iState;
            }
        }

        // находим все удаленные элементы
        for (int i = 0; i < pc; i++) {
            State.ItemState pState = prevState.get(i);
            if (state.find(pState.getOwner()) == null) {
                removedArray[removedIdx++] = pState;
            }
        }

        if (changedIdx > 0) {
            changes = new State.ItemChanges[changedIdx];
            System.arraycopy(changedArray, 0, changes, 0, changedIdx);
        } else {
            changes = null;
        }

        if (addedIdx > 0) {
            added = new State.ItemState[addedIdx];
            System.arraycopy(addedArray, 0, added, 0, addedIdx);
        } else {
            added = null;
        }

        if (removedIdx > 0) {
            removed = new State.ItemState[removedIdx];
            System.arraycopy(removedArray, 0, removed, 0, removedIdx);
        } else {
            removed = null;
        }

        // Only field-level changes of matched items set this; added or removed items are folded in
        // by hasChanged.
        this.changed = anyChanged;
    }

    public boolean hasStructureChanged() {
        return hasAdded() || hasRemoved();
    }

    public boolean hasChanged() {
        return changed || hasStructureChanged();
    }

    public boolean hasAdded() {
        return added != null;
    }

    public boolean hasRemoved() {
        return removed != null;
    }

    public int size() {
        return changes != null ? changes.length : 0;
    }

    public T get(int index) {
        // Returns null for any index when there are no changes; otherwise an out-of-range index
        // throws.
        return (T) (changes != null ? changes[index] : null);
    }

    public int sizeAdded() {
        return added != null ? added.length : 0;
    }

    public State.ItemState getAdded(int index) {
        return added != null ? added[index] : null;
    }

    public T find(State owner) {
        for (T c : this) {
            // Owners are matched by reference identity.
            if (c.getOwner() == owner) {
                return c;
            }
        }
        return null;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            int index = 0;

            @Override
            public boolean hasNext() {
                return index < size();
            }

            public T nextChange() {
                return (T) changes[index++];
            }

            @Override
            public T next() {
                return nextChange();
            }
        };
    }
}

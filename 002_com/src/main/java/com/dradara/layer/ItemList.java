/*
 * Builds a fixed-size snapshot of render items, one for each entry of a change list, which can be
 * read by index or iterated. Each unit already in the list gets a new item built from the item its
 * owner had in the previous list, so an unchanged unit can keep its drawn image. Each newly added
 * unit starts from scratch.
 */
package com.dradara.layer;

import java.util.Iterator;

import org.cydebex.core.state.ItemChangesList;

public final class ItemList<T extends Unit.UnitItem> implements Iterable<T> {

    /**
     * Changed entries come first and added ones follow. T is only enforced by the unchecked casts
     * in get and in the iterator.
     */
    private final Unit.UnitItem[] items;

    public ItemList(
            ItemChangesList itemsChanges,
            ItemList<T> prevItems
    ) {
        int length = itemsChanges.size();
        int addedLength = itemsChanges.sizeAdded();
        // Sized for both parts. For example, 3 changed and 2 added entries give 5 slots, and the
        // added units sit at indexes 3 and 4.
        this.items = new Unit.UnitItem[length + addedLength];

        for (int i = 0; i < length; i++) {
            Unit owner = (Unit) itemsChanges.get(i).getOwner();
            // With no previous list, or when the owner was not in it, the unit gets a first item
            // with no image to reuse.
            Unit.UnitItem owParItem = prevItems != null ? prevItems.findItem(owner) : null;
            this.items[i] = owner.getItem(owParItem);
        }

        for (int i = 0; i < addedLength; i++) {
            Unit.UnitState addUnit = (Unit.UnitState) itemsChanges.getAdded(i);
            Unit unit = addUnit.getOwner();
            // Added units never look up a previous item.
            this.items[length + i] = unit.getItem(null);
        }
    }

    public final int size() {
        return this.items.length;
    }

    private boolean isEmpty() {
        return this.items.length == 0;
    }

    @SuppressWarnings("unchecked")
    public final T get(int index) {
        return (T) this.items[index];
    }

    @Override
    public final Iterator<T> iterator() {
        return new Iterator<T>() {
            int index = 0;

            @Override
            public final boolean hasNext() {
                return index < size();
            }

            @SuppressWarnings("unchecked")
            private T nextItem() {
                T item = (T) items[index++];
                return item;
            }

            @Override
            public final T next() {
                return nextItem();
            }
        };
    }

    private Unit.UnitItem findItem(Unit owner) {
        // Linear search that compares owners by identity. The first match wins, and null means the
        // unit was not in this list.
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i].getOwner() == owner) {
                return this.items[i];
            }
        }
        return null;
    }
}

package com.dradara.figure.state;

import java.util.Iterator;

import com.dradara.layer.Unit;

import org.cydebex.core.state.ItemChangesList;

/**
 * Renders built from an {@link ItemChangesList}: one per changed owner, reusing the owner's
 * render from the previous array when there is one, followed by one per added state.
 *
 * @param <T> the render type of this collection
 */
public final class ChangesArray<T extends Unit.UnitItem> implements Iterable<T> {

    /**
     * Changed owners take indexes 0 to size-1 and added states follow from size onward.
     */
    private final Unit.UnitItem[] items;

    /**
     * Builds renders for one generation of owner changes.
     *
     * @param changes changes for the current generation
     * @param prevArray render array from the previous generation, or null
     */
    public ChangesArray(ItemChangesList changes, ChangesArray<T> prevArray) {
        int size = changes.size();
        int sizeAdded = changes.sizeAdded();
        this.items = new Unit.UnitItem[size + sizeAdded];

        for (int i = 0; i < size; i++) {
            Unit owner = (Unit) changes.get(i).getOwner();
            // Each changed owner gets its render from the previous array, or starts fresh when
            // there is none.
            Unit.UnitItem pr = prevArray == null ? null : prevArray.findFor(owner);
            this.items[i] = owner.getItem(pr);
        }

        for (int i = 0; i < sizeAdded; i++) {
            Unit.UnitState state = (Unit.UnitState) changes.getAdded(i);
            Unit owner = state.getOwner();

            // Added states have no earlier render, so they always start fresh.
            this.items[size + i] = owner.getItem(null);
        }
    }

    public final int size() {
        return items.length;
    }

    private boolean isEmpty() {
        return items.length == 0;
    }

    /** Returns the element at {@code index}. */
    public final T get(int index) {
        return (T) items[index];
    }

    @Override
    public final Iterator<T> iterator() {
        return new Iterator<T>() {
            int index = 0;

            @Override
            public final boolean hasNext() {
                return index < size();
            }

            @Override
            public final T next() {
                // Unchecked cast; calling next after the last element throws
                // ArrayIndexOutOfBoundsException, not NoSuchElementException.
                return (T) items[index++];
            }
        };
    }

    /**
     * Finds the render that belongs to the given owner.
     *
     * @param owner render owner
     * @return the owner's render, or {@code null} when the owner has none in this array
     */
    private Unit.UnitItem findFor(Unit owner) {
        // Linear search that compares owners by identity and returns the first match.
        for (int q = 0; q < this.items.length; q++) {
            if (this.items[q].getOwner() == owner) {
                return this.items[q];
            }
        }
        return null;
    }
}

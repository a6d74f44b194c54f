/*
 * Keeps a typed collection of project items among the child states of a StateContainer. It counts
 * only children that are ProjectItem instances, so other child states can share the container
 * without changing size, index lookups or iteration. Items enter through add, which drops any item
 * whose id is already present. Lookups by index and id, and the iterator, all walk getChildStates
 * in order and skip children that are not items. The nested state and changes classes narrow
 * getOwner for subclasses.
 */
package com.dradara.sensor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;

public abstract class ItemContainer<T extends ProjectItem> extends StateContainer implements Iterable<T> {

    /**
     * Number of ProjectItem children now attached, kept in step by the addChildState and
     * removeChildState overrides rather than by recounting getChildStates.
     */
    private int count = 0;

    public int size() {
        return count;
    }

    @Override
    protected void addChildState(State... stateList) {
        // Each element is passed to the superclass one at a time, so states that are not items are
        // still attached but only items change count.
        for (State st : stateList) {
            if (st instanceof ProjectItem) {
                count++;
            }
            super.addChildState(st);
        }
    }

    @Override
    protected void removeChildState(State... stateList) {
        for (State st : stateList) {
            // Mirrors addChildState: only removed ProjectItem children lower the count.
            if (st instanceof ProjectItem) {
                count--;
            }
            super.removeChildState(st);
        }
    }

    /**
     * The index counts only ProjectItem children in getChildStates order, so for children [time,
     * itemA, itemB] index 1 returns itemB; an index that is negative or past the last item returns
     * null.
     */
    @SuppressWarnings("unchecked")
    public final T getByIndex(int index) {
        int i = 0;
        for (State st : getChildStates()) {
            if (!(st instanceof ProjectItem)) {
                continue;
            }
            var item = (ProjectItem) st;
            if (index == i) {
                return (T) item;
            }
            i++;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public final T getById(long id) {
        for (State st : getChildStates()) {
            if (!(st instanceof ProjectItem)) {
                continue;
            }
            ProjectItem item = (ProjectItem) st;
            if (item.getId() == id) {
                return (T) item;
            }
        }
        return null;
    }

    /**
     * Duplicates are detected by getId alone, so of two distinct items that both still carry the
     * default id -1, the second add is ignored.
     */
    public final void add(T item) {
        T existing = getById(item.getId());
        if (existing != null) {
            return;
        }
        addChildState(item);
    }

    public final void clear() {
        // Items are gathered first so the removal loop does not run while the iterator is still
        // walking the children.
        List<T> items = new ArrayList<>();
        for (T item : this) {
            items.add(item);
        }
        for (T item : items) {
            removeChildState(item);
        }
    }

    @Override
    public Iterator<T> iterator() {
        // The child array is taken once, so the iterator walks the children as they were when
        // iterator() was called.
        var childs = this.getChildStates();
        return new Iterator<>() {
            private int index = 0;

            @Override
            public boolean hasNext() {
                // hasNext moves the index past non-item children, so repeated calls do not advance
                // further and next can read childs[index] directly.
                while (index < childs.length && !(childs[index] instanceof ProjectItem)) {
                    index++;
                }
                return index < childs.length;
            }

            @SuppressWarnings("unchecked")
            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return (T) childs[index++];
            }
        };
    }

    public abstract class ListState extends StateContainer.ContainerState {
        @SuppressWarnings("unused")
        protected ListState() {
            super();
        }

        @Override
        public ItemContainer getOwner() {
            return (ItemContainer) super.getOwner();
        }
    }

    public abstract class ListChanges extends StateContainer.ContainerChanges {
        @SuppressWarnings({"unused"})
        private ListChanges(ListState oldState, ListState newState) {
            super(oldState, newState);
        }

        @Override
        public ItemContainer getOwner() {
            return (ItemContainer) super.getOwner();
        }
    }

}

/*
 * Keeps an ordered list of child states for a parent, with no object held twice. Adding, removing
 * and moving a child each bump the parent's session, so the parent's next snapshot is rebuilt;
 * subclasses can react through the onAdded and onRemoved hooks. Iteration walks a copy of the list
 * taken when the iterator is created.
 */
package org.cydebex.core.state;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class StateChildList<T extends State> implements Iterable<T> {

    private final State parent;

    public StateChildList(State parent) {
        super();
        this.parent = parent;
    }

    public State getParent() {
        return parent;
    }

    private final ArrayList<T> children = new ArrayList<>();

    public T get(int index) {
        return children.get(index);
    }

    public int size() {
        return children.size();
    }

    public boolean exists(T state) {
        for (State exists : this) {
            // Identity comparison, so two distinct objects that are equal by equals are both
            // allowed.
            if (exists == state) {
                return true;
            }
        }
        return false;
    }

    public void cleanCache() {
        for (State state : this) {
            state.cleanCache();
        }
    }

    protected void onAdded(T state) {
    }

    public boolean add(T state) {
        if (exists(state)) {
            return false;
        }
        children.add(state);
        // The hook runs before the parent's session moves.
        onAdded(state);
        getParent().updateSession();

        return true;
    }

    protected void onRemoved(T state) {
    }

    public boolean remove(T state) {
        if (!exists(state)) {
            return false;
        }

        children.remove(state);
        onRemoved(state);

        getParent().updateSession();
        return true;
    }

    protected boolean moveTo(int fromIndex, int toIndex) {
        if (fromIndex < 0
                || fromIndex >= children.size()
                || toIndex < 0
                || toIndex >= children.size()
                || fromIndex == toIndex) {
            return false;
        }
        // Removal shifts the later elements before the insert, e.g. [a, b, c] moved from 0 to 2
        // gives [b, c, a], and from 2 to 0 gives [c, a, b]; out-of-range or equal indices return
        // false with no session change.
        children.add(toIndex, children.remove(fromIndex));
        getParent().updateSession();
        return true;
    }

    public State[] toArray() {
        State[] list = new State[children.size()];
        for (int i = 0; i < children.size(); i++) {
            list[i] = children.get(i);
        }
        return list;
    }

    public void removeAll() {
        // Works on a copy because each remove changes the list; each removal bumps the parent's
        // session on its own.
        State[] states = toArray();
        for (State state : states) {
            //noinspection unchecked
            remove((T) state);
        }
    }

    public ItemStateList getStates() {
        return new ItemStateList(toArray());
    }

    @Override
    public Iterator<T> iterator() {
        // Snapshot of the list: changes made during iteration, such as those in removeAll, do not
        // affect this iterator.
        Object[] items = this.children.toArray();

        return new Iterator<T>() {

            int index;

            {
                index = 0;
            }

            @Override
            public boolean hasNext() {
                return index < items.length;
            }

            @SuppressWarnings("unchecked")
            public T nextItem() {
                return (T) items[index++];
            }

            @Override
            public T next() {
                return nextItem();
            }
        };
    }
}

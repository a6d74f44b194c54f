/*
 * Keeps an ordered list of child states, each present at most once by identity, and bumps the
 * parent's session on every add, remove or move. The onAdded and onRemoved hooks run after the
 * list is updated and before the session bump, so subclasses can mirror membership elsewhere.
 * Iteration walks a copy of the list, so removing children while iterating does not disturb the
 * loop.
 */
package org.cydebex.core.state;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class StateChildList<T extends State> implements Iterable<T> {

    private final State mParent;
    private final ArrayList<T> mList = new ArrayList<>();

    public StateChildList(State parent) {
        this.mParent = parent;
    }

    public State getParent() {
        return mParent;
    }

    public T get(int index) {
        return mList.get(index);
    }

    public int size() {
        return mList.size();
    }

    /**
     * Compares by identity, so an equal but distinct object counts as absent.
     */
    public boolean exists(T item) {
        for (T chItem : this) {
            if (chItem == item) {
                return true;
            }
        }
        return false;
    }

    public void cleanCache() {
        for (T state : this) {
            state.cleanCache();
        }
    }

    // ****************** [BEGIN] ADD ***************************

    protected void onAdded(T state) {
        // do anything
    }

    /**
     * A state already present returns false with no side effect.
     */
    public boolean add(T state) {
        if (exists(state)) {
            return false;
        }

        mList.add(state);
        onAdded(state);

        getParent().updateSession();
        return true;
    }

    // ****************** [END] ADD *****************************

    // ****************** [BEGIN] REMOVE ************************

    protected void onRemoved(T state) {
        // do anything
    }

    public boolean remove(T state) {
        if (!exists(state)) {
            return false;
        }

        mList.remove(state);
        onRemoved(state);

        getParent().updateSession();
        return true;
    }

    // ****************** [END] REMOVE **************************

    // ****************** [BEGIN] MOVE **************************

    protected boolean moveTo(int indexFrom, int indexTo) {
        // Out-of-range indices and a move onto the same index return false without bumping the
        // session.
        if (indexFrom < 0 || indexFrom >= mList.size() || indexTo < 0 || indexTo >= mList.size()
                || indexFrom == indexTo) {
            return false;
        }
        // indexTo is the final position after removal: moving 0 to 2 in [a, b, c] removes a,
        // giving [b, c], then inserts at 2, giving [b, c, a].
        mList.add(indexTo, mList.remove(indexFrom));
        getParent().updateSession();
        return true;
    }

    // ****************** [END] MOVE ****************************

    public State[] toArray() {
        State[] array = new State[mList.size()];
        for (int i = 0; i < mList.size(); i++) {
            array[i] = mList.get(i);
        }
        return array;
    }

    /**
     * Iterates a copied array, so each remove changes mList without affecting the loop.
     */
    public void removeAll() {
        for (State state : toArray()) {
            remove((T) state);
        }
    }

    public ItemStateList getStates() {
        return new ItemStateList(this.toArray());
    }

    @Override
    public Iterator<T> iterator() {
        // The snapshot is taken when the iterator is created; the iterator does not override
        // remove, so calling it throws UnsupportedOperationException.
        Object[] arr = this.mList.toArray();
        return new Iterator<T>() {
            int currentIndex = 0;

            @Override
            public boolean hasNext() {
                return currentIndex < arr.length;
            }

            @Override
            public T next() {
                return (T) (arr[currentIndex++]);
            }
        };
    }
}

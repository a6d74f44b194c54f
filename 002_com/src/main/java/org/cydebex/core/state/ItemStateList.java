/*
 * Holds a fixed array of snapshots taken by calling getState on each given State at construction,
 * in the given order, and offers indexed access, iteration and lookup by owning State.
 */
package org.cydebex.core.state;

import java.util.Iterator;
import java.util.List;

public class ItemStateList<T extends State.ItemState> implements Iterable<T> {

    private final State.ItemState[] mList;

    public ItemStateList(State[] list) {
        mList = new State.ItemState[list.length];
        for (int i = 0; i < list.length; i++) {
            // Snapshots are taken once here; later changes to the States are not reflected in this
            // list.
            mList[i] = list[i].getState();
        }
    }

    public ItemStateList(List<State> list) {
        mList = new State.ItemState[list.size()];
        for (int i = 0; i < list.size(); i++) {
            mList[i] = list.get(i).getState();
        }
    }

    public int size() {
        return mList.length;
    }

    public boolean isEmpty() {
        return (size() == 0);
    }


    @SuppressWarnings("unchecked")
    public T get(int index) {
        return (T) mList[index];
    }

    @SuppressWarnings("unchecked")
    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            int currentIndex = 0;

            @Override
            public boolean hasNext() {
                return currentIndex < size();
            }

            @Override
            public T next() {
                return (T) mList[currentIndex++];
            }
        };
    }

    @SuppressWarnings("unchecked")
    public T find(State state) {
        for (int i = 0; i < mList.length; i++) {
            if (mList[i].getOwner() == state) {
                return (T) mList[i];
            }
        }
        return null;
    }

}

/*
 * Takes a snapshot of each given state at construction and keeps them in input order. The
 * snapshots can be read by index, iterated, or looked up by the state that owns them.
 * ItemChangesList uses that lookup to pair snapshots from two lists.
 */
package org.cydebex.core.state;

import java.util.Iterator;
import java.util.List;

import org.cydebex.core.state.State.ItemState;

public class ItemStateList<T extends ItemState> implements Iterable<T> {

    private final ItemState[] mList;

    public ItemStateList(State[] list) {
        mList = new ItemState[list.length];
        for (int i = 0; i < list.length; i++) {
            // One getState_2 call per input state, stored at the same index.
            mList[i] = list[i].getState_2();
        }
    }

    public ItemStateList(List<State> list) {
        mList = new ItemState[list.size()];
        for (int i = 0; i < list.size(); i++) {
            mList[i] = list.get(i).getState_2();
        }
    }

    public int size() {
        return mList.length;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    @SuppressWarnings("unchecked")
    public T get(int index) {
        // Unchecked cast. If T does not match the stored snapshot, ClassCastException surfaces at
        // the caller.
        return (T) mList[index];
    }

    @Override
    public Iterator<T> iterator() {

        return new Iterator<T>() {

            int iteratorIndex = 0;

            @Override
            public boolean hasNext() {
                return iteratorIndex < size();
            }

            @SuppressWarnings("unchecked")
            @Override
            public T next() {
                return (T) mList[iteratorIndex++];
            }
        };
    }

    @SuppressWarnings("unchecked")
    public T find(State findState) {
        for (int i = 0; i < mList.length; i++) {
            // Owners are compared by reference. The first match wins, and null is returned when
            // nothing matches.
            if (mList[i].getOwner_2() == findState) {
                return (T) mList[i];
            }
        }
        return null;
    }

}

/*
 * Fixed-size, read-only sequence of states built from varargs, a List or other StateLists. Each
 * constructor fills a new array, so later changes to the source are not reflected here.
 */
package org.cydebex.core.state;

import java.util.Iterator;
import java.util.List;

public class StateList implements Iterable<State> {

    private final State[] mList;

    public StateList(State... states) {
        mList = new State[states.length];
        for (int i = 0; i < states.length; i++) {
            mList[i] = states[i];
        }
    }

    public StateList(List<State> list) {
        mList = new State[list.size()];
        for (int i = 0; i < list.size(); i++) {
            mList[i] = list.get(i);
        }
    }

    /**
     * Sizes the array by summing the list sizes first, then copies in argument order: lists of 2
     * and 3 states give 5, with the first list's states first.
     */
    public StateList(StateList... lists) {
        int len = 0;
        for (StateList list : lists) {
            len += list.size();
        }

        mList = new State[len];

        int idx = 0;
        for (StateList list : lists) {
            for (State state : list) {
                mList[idx++] = state;
            }
        }
    }

    public int size() {
        return mList.length;
    }

    public State get(int index) {
        return mList[index];
    }

    @Override
    public Iterator<State> iterator() {
        return new ItemIterator();
    }

    /**
     * Returns a new array on each call, so callers cannot alter this list's contents through it.
     */
    public State[] toArray() {
        State[] array = new State[mList.length];
        System.arraycopy(mList, 0, array, 0, mList.length);
        return array;
    }

    private class ItemIterator implements Iterator<State> {

        private int currentIndex = 0;

        @Override
        public boolean hasNext() {
            return currentIndex < StateList.this.size();
        }

        @Override
        public State next() {
            return mList[currentIndex++];
        }
    }
}

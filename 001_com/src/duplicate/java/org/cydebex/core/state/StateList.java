/*
 * Holds a fixed, ordered sequence of State objects in an array that no method changes after
 * construction. Each constructor fills its own new array, from varargs, from a List, or from
 * several StateLists joined end to end. toArray hands out a copy, so callers can read the contents
 * but cannot rearrange them.
 */
package org.cydebex.core.state;

import java.util.Iterator;
import java.util.List;

public class StateList implements Iterable<State> {

    private final State[] items;

    public StateList(State... items) {
        this.items = new State[items.length];
        for (int i = 0; i < items.length; i++) {
            this.items[i] = items[i];
        }
    }

    public StateList(List<State> list) {
        this.items = new State[list.size()];
        for (int i = 0; i < list.size(); i++) {
            items[i] = list.get(i);
        }
    }

    /**
     * Sums the sizes first, then copies each list's items in argument order; lists of 2 and 3
     * items give a list of 5.
     */
    public StateList(StateList... stateLists) {
        int size = 0;
        for (StateList stateList : stateLists) {
            size += stateList.size();
        }

        items = new State[size++];
        int index = 0;
        for (StateList stateList : stateLists) {
            for (State item : stateList) {
                items[index++] = item;
            }
        }
    }

    public int size() {
        return items.length;
    }

    public State get(int i) {
        return items[i];
    }

    @Override
    public Iterator<State> iterator() {
        return new StateIterator();
    }

    public State[] toArray() {
        State[] newArr = new State[items.length];
        System.arraycopy(items, 0, newArr, 0, items.length);
        return newArr;
    }

    private class StateIterator implements Iterator {

        private int index = 0;

        @Override
        public boolean hasNext() {
            return index < size();
        }

        @Override
        public State next() {
            return items[index++];
        }
    }
}

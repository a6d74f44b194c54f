/*
 * An ordered, growable list of DisplayGroups. setListener passes the listener on to every group.
 */
package com.dradara.desktop.editors;

import java.util.ArrayList;
import java.util.Iterator;

public final class DisplayGroupList implements Iterable<DisplayGroup> {
    private final ArrayList<DisplayGroup> groups;

    public DisplayGroupList() {
        this.groups = new ArrayList<>();
    }

    /**
     * Starts the list with the single given group. A null group would be stored as is.
     */
    public DisplayGroupList(DisplayGroup initial) {
        this();
        add(initial);
    }

    public final void add(DisplayGroup group) {
        groups.add(group);
    }

    private int size() {
        return groups.size();
    }

    private boolean isEmpty() {
        return groups.size() == 0;
    }

    public final void setListener(EditListener listener) {
        for (DisplayGroup g : this) g.setListener(listener);
    }

    private void refreshAll() {
        for (DisplayGroup g : this) g.refreshAll();
    }

    @Override
    public final Iterator<DisplayGroup> iterator() {
        return new GroupIterator();
    }

    /**
     * Reads the backing list by index at each call, so groups added during iteration are still
     * reached. Calling next() past the end throws IndexOutOfBoundsException.
     */
    private final class GroupIterator implements Iterator<DisplayGroup> {
        private int index = 0;

        @Override
        public final boolean hasNext() {
            if (index < groups.size()) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public final DisplayGroup next() {
            return groups.get(index++);
        }
    }
}

/*
 * A page made of DisplayGroupLists in the order they are added, with the title supplied by
 * subclasses. addItems and addItemsWithHeader wrap their group in a new single-group list, so each
 * call adds a new entry to the page. setListener and refreshAll reach every group in every list.
 */
package com.dradara.desktop.editors;

import com.dradara.common.TitleProvider;

import java.util.ArrayList;
import java.util.Iterator;

import javafx.beans.property.ReadOnlyStringProperty;

public abstract class DisplayPage implements TitleProvider, Iterable<DisplayGroupList> {
    private final ArrayList<DisplayGroupList> groups;

    public abstract ReadOnlyStringProperty titleProperty();

    public DisplayPage() {
        groups = new ArrayList<>();
    }

    public final void addGroup(DisplayGroupList group) {
        groups.add(group);
    }

    public final void addItems(DisplayGroup group) {
        addGroup(new DisplayGroupList(group));
    }

    /**
     * The header is set on the new group before it is wrapped. The group itself has no title.
     */
    public final void addItemsWithHeader(ValueEditor[] displays, ReadOnlyStringProperty header) {
        DisplayGroup g;
        (g = new DisplayGroup(displays)).setHeaderProperty(header);
        addGroup(new DisplayGroupList(g));
    }

    private void addItems(ValueEditor[] displays) {
        addItemsWithHeader(displays, null);
    }

    public void setListener(EditListener listener) {
        for (DisplayGroupList dgl : this) {
            dgl.setListener(listener);
        }
    }

    /**
     * Visits each group of each list in page order and calls that group's refreshAll.
     */
    public final void refreshAll() {
        for (DisplayGroupList dgl : groups) {
            for (DisplayGroup dg : dgl) {
                dg.refreshAll();
            }
        }
    }

    private void clear() {
        groups.clear();
    }

    @Override
    public Iterator<DisplayGroupList> iterator() {
        return new PageGroupIterator();
    }

    /**
     * Index-based and live over groups. Calling next() past the end throws
     * IndexOutOfBoundsException.
     */
    private final class PageGroupIterator implements Iterator<DisplayGroupList> {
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
        public final DisplayGroupList next() {
            return groups.get(index++);
        }
    }
}

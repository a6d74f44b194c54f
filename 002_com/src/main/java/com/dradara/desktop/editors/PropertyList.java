/*
 * Holds an observable, ordered list of DisplayPage items and iterates over it by index.
 * setListener passes one EditListener to each page in the list at that moment; pages added
 * afterwards do not receive it.
 */
package com.dradara.desktop.editors;

import java.util.Iterator;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class PropertyList implements Iterable<DisplayPage> {

    private final ObservableList<DisplayPage> items;

    public PropertyList() {
        items = FXCollections.observableArrayList();
    }

    /**
     * Adds the given pages in argument order; duplicates are kept.
     */
    private PropertyList(DisplayPage... items) {
        this();
        for (DisplayPage item : items) {
            addItem(item);
        }
    }

    public ObservableList<DisplayPage> getItems() {
        return items;
    }

    public final void addItem(DisplayPage item) {
        items.add(item);
    }

    @SuppressWarnings("unused")
    private void removeItem(DisplayPage item) {
        items.remove(item);
    }

    private int size() {
        return items.size();
    }

    public final boolean isEmpty() {
        return items.size() == 0;
    }

    public void setListener(EditListener listener) {
        // Walks the pages with this class's own iterator.
        for (DisplayPage item : this) {
            item.setListener(listener);
        }
    }

    @Override
    public Iterator<DisplayPage> iterator() {
        return new PropertyListIterator();
    }

    /**
     * Index-based iterator over the live list, with no check for concurrent modification. Calling
     * next past the end throws IndexOutOfBoundsException from get.
     */
    private final class PropertyListIterator implements Iterator {

        private int index = 0;

        @Override
        public final boolean hasNext() {
            return (index < items.size());
        }

        @SuppressWarnings("unused")
        private DisplayPage nextItem() {
            return items.get(index++);
        }

        @Override
        public final Object next() {
            // Returns the item at the current index, then advances. For example, at index 0 of two
            // pages it returns the first and leaves the index at 1.
            return items.get(index++);
        }
    }
}

/*
 * Holds an ordered, fixed array of value editors with an optional title and header. Read-only,
 * listener and refresh calls are passed to each editor in array order. The array given to the
 * constructor is stored as is.
 */
package com.dradara.desktop.editors;

import java.util.Iterator;

import javafx.beans.property.ReadOnlyStringProperty;

public class DisplayGroup implements Iterable<ValueEditor> {
    private ReadOnlyStringProperty header;
    private ReadOnlyStringProperty title;
    private ValueEditor[] displays;

    /**
     * mark is ignored. The header always starts as null and is set only through setHeaderProperty.
     */
    private DisplayGroup(
            ValueEditor[] displays,
            ReadOnlyStringProperty title,
            byte mark
    ) {
        this.displays = displays;
        this.title = title;
        this.header = null;
    }

    public DisplayGroup(ValueEditor[] displays, ReadOnlyStringProperty title) {
        this(displays, title, (byte) 0);
    }

    /**
     * Builds a group with no title.
     */
    public DisplayGroup(ValueEditor[] displays) {
        this(displays, null, (byte) 0);
    }

    public ReadOnlyStringProperty headerProperty() {
        return header;
    }

    public void setHeaderProperty(ReadOnlyStringProperty header) {
        this.header = header;
    }

    public ReadOnlyStringProperty titleProperty() {
        return title;
    }

    public final ValueEditor[] getDisplays() {
        return displays;
    }

    public void setReadOnly(boolean ro) {
        for (ValueEditor d : displays) d.setReadOnly(ro);
    }

    public void setListener(EditListener listener) {
        for (ValueEditor d : displays) d.setListener(listener);
    }

    public final void refreshAll() {
        for (ValueEditor d : displays) d.refreshValue();
    }

    /**
     * Walks the array by index. Calling next() past the end throws ArrayIndexOutOfBoundsException,
     * and remove() falls back to the Iterator default.
     */
    @Override
    public Iterator<ValueEditor> iterator() {
        return new Iterator<>() {
            private int index = 0;

            @Override
            public final boolean hasNext() {
                if (index < displays.length) {
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public final ValueEditor next() {
                return displays[index++];
            }
        };
    }
}

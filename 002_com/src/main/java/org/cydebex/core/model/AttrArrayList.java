/*
 * ArrayList of attributes with lookups by name or by key, each returning the first match or null,
 * plus printing in braces with comma separators.
 */
package org.cydebex.core.model;

import java.util.ArrayList;
import java.util.List;

import org.cydebex.core.model.attr.Attr;
import org.cydebex.text.TextUtils;

public class AttrArrayList extends ArrayList<Attr> {
    /**
     * The cast is unchecked, so asking for the wrong Attr subtype fails with a ClassCastException
     * at the caller's assignment, not inside this loop.
     */
    @SuppressWarnings("unchecked")
    public <T extends Attr> T get(String name) {
        for (Attr item : this) {
            if (item.getName().equals(name))
                return (T) item;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Attr> T getByKey(String key) {
        for (Attr item : this) {
            if (item.getKey().equals(key))
                return (T) item;
        }
        return null;
    }

    /**
     * True when an attribute with this name is present; keys are not considered here.
     */
    public boolean exist(String name) {
        if (get(name) != null)
            return true;
        return false;
    }

    /**
     * Prints as {a, b}, built from each attribute's toString.
     */
    @Override
    public String toString() {
        List<String> list = new ArrayList<>();
        for (Attr item : this) {
            list.add(item.toString());
        }
        return "{" + TextUtils.join(", ", list) + "}";
    }
}

/*
 * An ArrayList of Attr with linear lookups by name or by key that return the first match, or null
 * when none matches. exist() builds on the name lookup, and toString joins each attribute's text
 * inside braces.
 */
package org.cydebex.core.model;

import java.util.ArrayList;
import java.util.List;

import org.cydebex.core.model.attr.Attr;
import org.cydebex.text.TextUtils;

public class AttrArrayList extends ArrayList<Attr> {

    public <T extends Attr> T get(String name) {
        for (Attr attr : this) {
            if (attr.getName().equals(name)) {
                // The cast is unchecked, so asking for the wrong subtype fails only at the
                // caller's assignment.
                return (T) attr;
            }
        }
        return null;
    }

    public <T extends Attr> T getByKey(String key) {
        for (Attr attr : this) {
            if (attr.getKey().equals(key)) {
                return (T) attr;
            }
        }
        return null;
    }

    public boolean exist(String name) {
        return get(name) != null;
    }

    @Override
    public String toString() {
        List<String> list = new ArrayList<>();
        for (Attr attr : this) {
            list.add(attr.toString());
        }
        return "{" + TextUtils.join(", ", list) + "}";
    }
}

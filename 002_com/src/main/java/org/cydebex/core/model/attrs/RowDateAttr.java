/*
 * Composite attribute that joins two DateAttr children, keyed created and updated, onto any extra
 * attributes given, and the accessors look each child up by its key. The one-argument constructor
 * passes null for the extras.
 */
package org.cydebex.core.model.attrs;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attr.Attrs;

public class RowDateAttr
        extends Attrs {

    public static final String KEY_CREATED = "created";
    public static final String KEY_UPDATED = "updated";

    public RowDateAttr(String key, Attributable[] attrs) {
        super(key, join(attrs,
                new DateAttr(KEY_CREATED),
                new DateAttr(KEY_UPDATED)
        ));
    }

    public RowDateAttr(String key) {
        this(key, null);
    }

    public DateAttr attrCreated() {
        return attr(KEY_CREATED);
    }

    public DateAttr attrUpdated() {
        return attr(KEY_UPDATED);
    }

}

/*
 * Composite attribute holding integer width and height children, joined onto any extra attributes
 * passed in and fetched by key.
 */
package org.cydebex.core.model.attrs;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attr.Attrs;

public class SizeAttr
        extends Attrs {

    public static final String KEY_WIDTH = "width";
    public static final String KEY_HEIGHT = "height";

    public SizeAttr(String key, Attributable[] attrs) {
        super(key, join(attrs,
                new IntegerAttr(KEY_WIDTH),
                new IntegerAttr(KEY_HEIGHT)
        ));
    }

    public SizeAttr(String key) {
        this(key, null);
    }

    public IntegerAttr attrWidth() {
        return attr(KEY_WIDTH);
    }

    public IntegerAttr attrHeight() {
        return attr(KEY_HEIGHT);
    }

    /**
     * Sets width first and then height, each through its own IntegerAttr, so both children change
     * in one call.
     */
    public void set(Integer width, Integer height) {
        attrWidth().set(width);
        attrHeight().set(height);
    }

}

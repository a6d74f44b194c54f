/*
 * Composite attribute pairing two StringAttr children under the keys key and value, joined with
 * any extra attributes passed in. attrKey and attrValue fetch them by key, and the short
 * constructor passes no extras.
 */
package org.cydebex.core.model.attrs;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attr.Attrs;

public class SettingAttr
        extends Attrs {

    public static final String KEY_KEY = "key";
    public static final String KEY_VALUE = "value";

    public SettingAttr(String key, Attributable[] attrs) {
        super(key, join(attrs,
                new StringAttr(KEY_KEY),
                new StringAttr(KEY_VALUE)
        ));
    }

    public SettingAttr(String key) {
        this(key, null);
    }

    public StringAttr attrKey() {
        return attr(KEY_KEY);
    }

    public StringAttr attrValue() {
        return attr(KEY_VALUE);
    }

}

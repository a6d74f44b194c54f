/*
 * Key/value setting model stored in table "setting". A single SettingAttr under the "set" prefix
 * holds both the key and the value, and the accessors below read and write it.
 */
package com.dradara.desktop.model;

import org.cydebex.core.model.Model;
import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.SettingAttr;

public final class Setting extends Model {
    public static final String TABLE_NAME = "setting";
    public static final String ATTR_PREFIX = "set";

    public static final String ID_COLUMN = join(TABLE_NAME, "id");

    public static final String KEY_COLUMN = join(ATTR_PREFIX, "key");
    public static final String VALUE_COLUMN = join(ATTR_PREFIX, "value");

    public Setting(){
        // The explicit null passes no further attributes beyond the SettingAttr.
        super(TABLE_NAME, join(new Attributable[] { new SettingAttr(ATTR_PREFIX) }, (Attributable[]) null));
    }

    public SettingAttr getAttr() {
        return attr(ATTR_PREFIX);
    }

    public void setValue(String value) {
        getAttr().attrValue().set(value);
    }

    public String getValue() {
        // An unset value reads as the empty string, never null.
        return getAttr().attrValue().getEmptyIfNull();
    }
}

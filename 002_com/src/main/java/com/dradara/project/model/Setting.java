/*
 * Key/value row for the "setting" table, held in one SettingAttr named "set"; the key and value
 * column names are built with join from that name.
 */
package com.dradara.project.model;

import org.cydebex.core.model.Model;
import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.SettingAttr;

public final class Setting extends Model {

    public static final String modelName = "setting";
    public static final String attrName = "set";
    public static final String idColumn = join("setting", "id");
    public static final String keyColumn = join(attrName, "key");
    public static final String valueColumn = join(attrName, "value");

    /**
     * The byte parameter only makes this signature distinct; null children leaves the SettingAttr
     * as the sole attribute.
     */
    private Setting(byte unused) {
        super(modelName, join(new Attributable[]{new SettingAttr(attrName)}, (Attributable[]) null));
    }

    public Setting() {
        this((byte) 0);
    }

    /**
     * Returns the whole SettingAttr, from which both attrKey and attrValue are reached.
     */
    public SettingAttr getKeyAttr() {
        return (SettingAttr) attr(attrName);
    }

    public void setValue(String value) {
        getKeyAttr().attrValue().set(value);
    }

    /**
     * A null value comes back as an empty string, so callers can't tell an unset value from an
     * empty one here.
     */
    public String getValue() {
        return getKeyAttr().attrValue().getEmptyIfNull();
    }
}

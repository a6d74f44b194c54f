/*
 * ModelList of Setting models whose create() builds blank Setting instances. getOrCreate returns
 * an existing setting by key, or adds a new one.
 */
package com.dradara.desktop.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import org.cydebex.core.model.Model;
import org.cydebex.core.model.ModelList;

public final class SettingList extends ModelList {

    public SettingList() {
    }

    private SettingList(ResultSet rs) throws SQLException {
        super(rs);
    }

    @Override
    protected Model[] createArray(int size) {
        return new Setting[size];
    }

    @Override
    protected Model create() {
        return new Setting();
    }

    /**
     * Returns the first setting whose key matches through the key attribute's equalsIgnoreCase.
     * value is used only when a new setting is created and does not overwrite the value of an
     * existing match. A new setting is appended to this list.
     */
    public Setting getOrCreate(String key, String value) {
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            Setting setting = (Setting) iterator.next();
            if (setting.getAttr().attrKey().equalsIgnoreCase(key)) {
                return setting;
            }
        }
        Setting setting = new Setting();
        setting.getAttr().attrKey().set(key);
        setting.getAttr().attrValue().set(value);
        add(setting);
        return setting;
    }
}

/*
 * List of Setting rows with a get-or-create lookup by key.
 */
package com.dradara.project.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import org.cydebex.core.model.Model;
import org.cydebex.core.model.ModelList;

public class SettingList extends ModelList {

    public SettingList() {
    }

    private SettingList(ResultSet set) throws SQLException {
        super(set);
    }

    private static Setting createSetting() {
        return new Setting();
    }

    private static Setting[] createSettingArray(int length) {
        return new Setting[length];
    }

    @Override
    protected Model[] createArray(int length) {
        return new Setting[length];
    }

    @Override
    protected Model create() {
        return new Setting();
    }

    /**
     * Linear scan comparing keys case-insensitively; the first match wins, so with duplicate keys
     * later ones are never returned. def is used only when no key matches: a new Setting with this
     * key and def is appended and returned. An existing setting's value is never replaced, e.g.
     * with "Theme" present, findOrAdd("theme", "x") returns it as is.
     */
    public final Setting findOrAdd(String key, String def) {
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            Setting setting = (Setting) iterator.next();
            if (setting.getKeyAttr().attrKey().equalsIgnoreCase(key)){
                return setting;
            }
        }
        Setting setting = new Setting();
        setting.getKeyAttr().attrKey().set(key);
        setting.getKeyAttr().attrValue().set(def);
        add(setting);
        return setting;
    }
}

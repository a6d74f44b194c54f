/*
 * Wraps a nullable String attribute, fills it from a JDBC result column or a JSON field, and
 * writes it back to JSON. It also adds comparisons that tolerate null and ignore case. Both
 * readers store the value through set, which forwards to setValueMethod.
 */
package org.cydebex.core.model.attrs;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;

import org.cydebex.core.model.attr.Attr;
import org.json.JSONException;
import org.json.JSONObject;

public class StringAttr extends Attr<String> {

    public StringAttr(String attrName) {
        super(attrName);
    }

    /**
     * Если значение null, то возвращается пустая строка, иначе значение после trim.
     */
    public String getEmptyIfNull() {
        return isNull() ? "" : get().trim();
    }

    /**
     * Ignores case; a null sorts before any text, and two nulls compare as equal.
     */
    public static Comparator<StringAttr> COMPARATOR = new Comparator<StringAttr>() {
        public int compareIgnoreCase(StringAttr src, StringAttr dest) {
            if (src.isNull() || dest.isNull()) {
                // With exactly one null, Boolean.compare(false, true) is -1, so the null side
                // sorts first; with two nulls both flags are false and the result is 0.
                return Boolean.compare(!src.isNull(), !dest.isNull());
            }
            return String.CASE_INSENSITIVE_ORDER.compare(src.get(), dest.get());
        }

        @Override
        public int compare(StringAttr o1, StringAttr o2) {
            return compareIgnoreCase(o1, o2);
        }
    };

    @Override
    public void set(String value) {
        setValueMethod(value);
    }

    @Override
    public void read(ResultSet rs, int index) throws SQLException {
        // A SQL NULL, seen either as a null object or through wasNull, is stored as a Java null.
        String val = rs.getObject(index) == null || rs.wasNull() ? null : rs.getString(index);
        set(val);
    }

    @Override
    protected void readMethod(JSONObject json, String name) throws JSONException {
        // A missing key leaves the current value untouched instead of clearing it.
        if (!json.has(name)) {
            return;
        }
        set(json.getString(name));
    }

    @Override
    public void write(JSONObject json) throws JSONException {
        // When the value is null, JSONObject.put removes the key, so the field is absent from the
        // output.
        json.put(getName(), get());
    }

    /**
     * Сравнить текущее значение со значением otherValue без учёта регистра
     */
    public boolean equalsIgnoreCase(String otherValue) {
        if (this.isNull() && otherValue == null) {
            return true;
        } else if (this.isNull() || otherValue == null) {
            return false;
        }
        return get().equalsIgnoreCase(otherValue);
    }

}

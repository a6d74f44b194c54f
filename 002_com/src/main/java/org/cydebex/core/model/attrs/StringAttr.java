/*
 * Attribute holding a String, read from a JDBC column or a JSON field and written back to JSON
 * under the attribute's name; a static comparator orders such attributes case-insensitively.
 */
package org.cydebex.core.model.attrs;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;

import org.cydebex.core.model.attr.Attr;
import org.json.JSONException;
import org.json.JSONObject;

public class StringAttr
        extends Attr<String> {

    public StringAttr(String key) {
        super(key);
    }
    
    /**
     * Unlike get, the result is trimmed, and a null value becomes an empty string.
     */
    public String getEmptyIfNull(){
        return isNull() ? "" : get().trim();
    }

    @Override
    public void set(String val) {
        setValueMethod(val);
    }

    @Override
    public void read(ResultSet cursor, int index) throws SQLException {
        // A SQL NULL is passed to set as null rather than skipped.
        String val = cursor.getObject(index) != null && !cursor.wasNull() ? cursor.getString(index) : null;
        set(val);
    }
    
    @Override
    protected void readMethod(JSONObject json, String key) throws JSONException {
        // An absent key leaves the current value untouched.
        if (json.has(key)) {
            set(json.getString(key));
        }
    }

    @Override
    public void write(JSONObject json) throws JSONException {
        // With org.json, putting a null value removes the key, so a null attribute is written as
        // no field at all.
        json.put(getName(), get());
    }

    public boolean equalsIgnoreCase(String val) {
        // Null matches only null; otherwise the comparison ignores case.
        if (isNull() && val == null) {
            return true;
        }
        if (!isNull() && val != null) {
            return get().equalsIgnoreCase(val);
        }
        return false;
    }

    /**
     * Ignores case; a null sorts before any text, and two nulls compare as equal.
     */
    public static Comparator<StringAttr> COMPARATOR =
            new Comparator<StringAttr>() {

                @Override
                public int compare(StringAttr o1, StringAttr o2) {
                    if (o1.isNull() || o2.isNull()) {
                        return Boolean.compare(!o1.isNull(), !o2.isNull());
                    }
                    return String.CASE_INSENSITIVE_ORDER.compare(o1.get(), o2.get());
                }
            };
}

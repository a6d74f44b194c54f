/*
 * Boolean flag that can be declared not-null, in which case null is stored as false from
 * construction on. Strings, integer columns and JSON values map to true or false, and JSON output
 * is the string 1 or 0.
 */
package org.cydebex.core.model.attrs;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.cydebex.core.model.attr.Attr;
import org.json.JSONException;
import org.json.JSONObject;

public class BooleanAttr extends Attr<Boolean> {

    private boolean notNull = false;

    public BooleanAttr(String key, boolean notNull) {
        super(key);
        this.notNull = notNull;
        if (notNull) {
            set(false);
        }
    }

    public BooleanAttr(String key) {
        this(key, false);
    }

    public boolean isNotNull() {
        return notNull;
    }

    @Override
    public void set(Boolean value) {
        if (value == null && isNotNull()) {
            value = false;
        }
        super.set(value);
    }

    @Override
    public void set(String value) {
        // Any text containing the digit 1 counts as true, as "1" or "10" do. Everything else goes
        // through parseBoolean, which is true only for "true" in any case, so null becomes false.
        if (value != null && value.contains("1")) {
            value = "true";
        }
        set(Boolean.parseBoolean(value));
    }

    @Override
    public void read(ResultSet rs, int index) throws SQLException {
        // A positive integer means true; SQL NULL stays null unless notNull is set.
        Boolean value = rs.getObject(index) == null ? null : rs.wasNull() ? null : rs.getInt(index) > 0;
        set(value);
    }

    @Override
    protected void readMethod(JSONObject json, String name) throws JSONException {
        // Turning the value into a string lets JSON true, 1 and "1" all read as true.
        if (json.has(name)) {
            set(String.valueOf(json.get(name)));
        }
    }

    @Override
    public void write(JSONObject json) throws JSONException {
        // A null flag is written as 0.
        json.put(getName(), isTrue() ? "1" : "0");
    }

    /**
     * isTrue and isFalse are both false while the value is null.
     */
    public boolean isTrue() {
        return isSet() && get();
    }

    public boolean isFalse() {
        return isSet() && !get();
    }
}

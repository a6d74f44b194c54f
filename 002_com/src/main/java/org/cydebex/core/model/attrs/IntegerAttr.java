/*
 * Stores an Integer read from text, SQL or JSON and written to JSON under its full name, with
 * formatting and two comparison rules that differ on null.
 */
package org.cydebex.core.model.attrs;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;

import org.cydebex.core.model.attr.Attr;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Аттрибут, тип данных которого {@link Integer}.
 * <p/>
 */
public class IntegerAttr extends Attr<Integer> {

    public IntegerAttr(String key) {
        super(key);
    }

    public IntegerAttr(String key, Integer value) {
        super(key);
        set(value);
    }

    public Integer getZeroIfNull() {
        return isNull() ? 0 : get();
    }

    @Override
    public void set(String value) {
        set(convert(value));
    }

    @Override
    public void read(ResultSet rs, int pos) throws SQLException {
        // getInt returns 0 for an SQL NULL, so the getObject check keeps such a column null.
        Integer value = rs.getObject(pos) == null || rs.wasNull() ? null : rs.getInt(pos);
        set(value);
    }

    protected void readMethod(JSONObject json, String key) throws JSONException {
        set(json.getInt(key));
    }

    public void write(JSONObject json) throws JSONException {
        json.put(getName(), get());
    }

    /**
     * An unset value formats as an empty string rather than "null".
     */
    public String format() {
        return isNull() ? "" : String.valueOf(get());
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well, so null, "12.5" and " 7" all
     * come back as null.
     */
    public static Integer convert(String s) {
        Integer value;
        try {
            value = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            value = null;
        }
        return value;
    }

    public static int compare(Integer op1, Integer op2) {
        // A null sorts before any number, and two nulls compare as equal.
        if (op1 == null || op2 == null) {
            return Boolean.compare(op1 != null, op2 != null);
        }
        if (op1 < op2) {
            return -1;
        } else if (op1 > op2) {
            return 1;
        } else {
            return 0;
        }
    }

    public static int compare(IntegerAttr op1, IntegerAttr op2) {
        return compare(op1.get(), op2.get());
    }

    /**
     * Unlike the static compare, this ordering has no null-first rule: compare(null, 5) gives 0
     * here but -1 there, and it works on raw Integers rather than IntegerAttr.
     */
    public static Comparator<Integer> COMPARATOR = new Comparator<Integer>() {
        public int compare(Integer op1, Integer op2) {
            if (op1 == null || op2 == null) { // null считается равным любому значению
                return 0;
            }
            if (op1 < op2) {
                return -1;
            } else if (op1 > op2) {
                return 1;
            } else {
                return 0;
            }
        }
    };
}

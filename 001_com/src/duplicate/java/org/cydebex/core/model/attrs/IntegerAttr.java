/*
 * Integer attribute with string, SQL and JSON conversions, a text formatter and two orderings that
 * treat null differently.
 */
package org.cydebex.core.model.attrs;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;

import org.cydebex.core.model.attr.Attr;
import org.json.JSONException;
import org.json.JSONObject;

public class IntegerAttr extends Attr<Integer> {

    public IntegerAttr(String key) {
        super(key);
    }

    /**
     * The initial value goes through the overridable set, so subclass rules apply to it.
     */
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
    public void read(ResultSet rs, int index) throws SQLException {
        // SQL NULL stays null rather than 0.
        Integer value = rs.getObject(index) == null ? null : rs.wasNull() ? null : rs.getInt(index);
        set(value);
    }

    @Override
    protected void readMethod(JSONObject json, String name) throws JSONException {
        set(json.getInt(name));
    }

    @Override
    public void write(JSONObject json) throws JSONException {
        json.put(getName(), get());
    }

    /**
     * Empty text for null, decimal digits otherwise.
     */
    public String format() {
        return isNull() ? "" : String.valueOf(get());
    }

    /**
     * parseInt rejects null with NumberFormatException, so null and unparsable text both give
     * null; "12a" gives null.
     */
    public static Integer convert(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A null sorts before any number, and two nulls compare as equal.
     */
    public static int compare(Integer x, Integer y) {
        // A null x before a non-null y gives -1, the reverse gives 1, and two nulls give 0.
        if (x == null || y == null) {
            return Boolean.compare(x != null, y != null);
        }
        return (x < y) ? -1 : ((x > y) ? 1 : 0);
    }

    public static int compare(IntegerAttr x, IntegerAttr y) {
        return compare(x.get(), y.get());
    }

    /**
     * Orders raw Integers; unlike compare, a null on either side compares as equal to anything.
     */
    public static Comparator<Integer> COMPARATOR = new Comparator<Integer>() {
        public int compareValues(Integer x, Integer y) {
            if (x == null || y == null) {
                return 0;
            }
            return (x < y) ? -1 : ((x > y) ? 1 : 0);
        }

        @Override
        public int compare(Integer x, Integer y) {
            return compareValues(x, y);
        }
    };
}

/*
 * Holds a nullable Long under a key, filled from text, a JDBC column or a JSON field and written
 * back to JSON under its name. The static compare methods and COMPARATOR order values with null
 * first.
 */
package org.cydebex.core.model.attrs;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;

import org.cydebex.core.model.attr.Attr;
import org.json.JSONException;
import org.json.JSONObject;

public class LongAttr extends Attr<Long> {

    public LongAttr(String key) {
        super(key);
    }

    public long getZeroIfNull() {
        // A long zero, unlike the boxed getters of the other numeric attributes.
        return isNull() ? 0 : get();
    }

    @Override
    public void set(String value) {
        set(convert(value));
    }

    public Integer getIntegerValue() {
        // intValue keeps only the low 32 bits, so values outside the int range wrap around.
        return isNull() ? null : get().intValue();
    }

    /**
     * Wraps to the low 32 bits like getIntegerValue, but an unset value gives 0 rather than null.
     */
    public int getIntegerValueZeroIfNull() {
        return isNull() ? 0 : get().intValue();
    }

    @Override
    public void read(ResultSet rs, int index) throws SQLException {
        // A SQL NULL column gives null rather than the 0 that getLong returns for it.
        Long value = rs.getObject(index) == null ? null : rs.wasNull() ? null : rs.getLong(index);
        set(value);
    }

    @Override
    protected void readMethod(JSONObject json, String name) throws JSONException {
        set(json.getLong(name));
    }

    @Override
    public void write(JSONObject json) throws JSONException {
        json.put(getName(), get());
    }

    public static Long convert(String value) {
        // parseLong throws NumberFormatException on null as well as on bad text, so both give
        // null; "12x" gives null.
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A null sorts before any number, and two nulls compare as equal.
     */
    public static int compare(Long x, Long y) {
        if (x == null || y == null) {
            // compare(null, 5) is Boolean.compare(false, true), which is -1.
            return Boolean.compare(x != null, y != null);
        }
        return (x < y) ? -1 : ((x > y) ? 1 : 0);
    }

    public static int compare(LongAttr x, LongAttr y) {
        return compare(x.get(), y.get());
    }

    /**
     * Delegates to compare(LongAttr, LongAttr), so both attributes must be non-null even though
     * their values may be null.
     */
    public static Comparator<LongAttr> COMPARATOR = new Comparator<LongAttr>() {
        public int compareAttrs(LongAttr x, LongAttr y) {
            return LongAttr.compare(x, y);
        }

        @Override
        public int compare(LongAttr x, LongAttr y) {
            return compareAttrs(x, y);
        }
    };
}

/*
 * Floating-point attribute with string, SQL and JSON conversions, plus running min and max updates
 * and an ordering that handles null.
 */
package org.cydebex.core.model.attrs;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;

import org.cydebex.core.model.attr.Attr;
import org.json.JSONException;
import org.json.JSONObject;

public class DoubleAttr extends Attr<Double> {

    public DoubleAttr(String key) {
        super(key);
    }

    public Double getZeroIfNull() {
        return isNull() ? 0D : get();
    }

    @Override
    public void set(String value) {
        set(convert(value));
    }

    public Integer getIntegerValue() {
        // intValue truncates toward zero: 3.7 gives 3, and -3.7 gives -3.
        return isNull() ? null : get().intValue();
    }

    @Override
    public void read(ResultSet rs, int index) throws SQLException {
        // SQL NULL stays null rather than 0.0.
        Double value = rs.getObject(index) == null ? null : rs.wasNull() ? null : rs.getDouble(index);
        set(value);
    }

    @Override
    protected void readMethod(JSONObject json, String name) throws JSONException {
        set(json.getDouble(name));
    }

    @Override
    public void write(JSONObject json) throws JSONException {
        json.put(getName(), get());
    }

    /**
     * Null input is ignored, and an unset attribute takes v. Example: unset, then setMin(4.0),
     * setMin(2.5), setMin(null) leaves 2.5.
     */
    public void setMin(Double v) {
        if (v == null) {
            return;
        } else if (isNull()) {
            set(v);
        } else {
            set(Math.min(get(), v));
        }
    }

    public void setMin(DoubleAttr attr) {
        setMin(attr.get());
    }

    /**
     * Same rules as setMin, keeping the larger value.
     */
    public void setMax(Double v) {
        if (v == null) {
            return;
        } else if (isNull()) {
            set(v);
        } else {
            set(Math.max(get(), v));
        }
    }

    public void setMax(DoubleAttr attr) {
        setMax(attr.get());
    }

    /**
     * Null or unparsable text gives null.
     */
    public static Double convert(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Double.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A null sorts before any number, and two nulls compare as equal.
     */
    public static int compare(Double x, Double y) {
        // Boolean.compare(false, true) is -1, so a null x before a non-null y gives -1, the
        // reverse gives 1, and two nulls give 0.
        if (x == null || y == null) {
            return Boolean.compare(x != null, y != null);
        }
        // NaN is neither less nor greater, so it compares equal to every number.
        return (x < y) ? -1 : ((x > y) ? 1 : 0);
    }

    public static int compare(DoubleAttr x, DoubleAttr y) {
        return compare(x.get(), y.get());
    }

    /**
     * Shared comparator that delegates to compare(DoubleAttr, DoubleAttr); the compared attributes
     * themselves must be non-null.
     */
    public static Comparator<DoubleAttr> COMPARATOR = new Comparator<DoubleAttr>() {

        public int compareAttrs(DoubleAttr x, DoubleAttr y) {
            return DoubleAttr.compare(x, y);
        }

        @Override
        public int compare(DoubleAttr x, DoubleAttr y) {
            return compareAttrs(x, y);
        }
    };
}

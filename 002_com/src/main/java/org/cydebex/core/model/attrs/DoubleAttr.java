/*
 * Stores a Double read from text, SQL or JSON and written to JSON under its full name, with
 * helpers for a running minimum or maximum and null-aware ordering.
 */
package org.cydebex.core.model.attrs;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;

import org.cydebex.core.model.attr.Attr;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Аттрибут, тип данных которого {@link Double}.
 * 
 */
public class DoubleAttr extends Attr<Double> {

    public DoubleAttr(String key) {
        super(key);
    }

    public Double getZeroIfNull() {
        return isNull() ? 0d : get();
    }

    @Override
    public void set(String value) {
        set(convert(value));
    }

    /**
     * Truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
     */
    public Integer getIntegerValue() {
        return isNull() ? null : get().intValue();
    }

    @Override
    public void read(ResultSet rs, int pos) throws SQLException {
        // getDouble returns 0 for an SQL NULL, so the getObject check is what keeps such a column
        // null.
        Double value = rs.getObject(pos) == null || rs.wasNull() ? null : rs.getDouble(pos);
        set(value);
    }

    protected void readMethod(JSONObject json, String key) throws JSONException {
        set(json.getDouble(key));
    }

    public void write(JSONObject json) throws JSONException {
        json.put(getName(), get());
    }

    /**
     * A null argument changes nothing, an unset value takes the argument, otherwise the smaller
     * wins: holding 3.0, setMin(5.0) keeps 3.0 and setMin(1.0) stores 1.0.
     */
    public void setMin(Double value) {
        if (value == null) {
            return;
        }
        if (isNull()) {
            set(value);
        } else {
            set(Math.min(get(), value));
        }
    }

    public void setMin(DoubleAttr value) {
        setMin(value.get());
    }

    /**
     * Mirror of setMin, keeping the larger value.
     */
    public void setMax(Double value) {
        if (value == null) {
            return;
        }
        if (isNull()) {
            set(value);
        } else {
            set(Math.max(get(), value));
        }
    }

    public void setMax(DoubleAttr value) {
        setMax(value.get());
    }

    /**
     * Null or unparsable text gives null; Double.valueOf also accepts forms such as "1e3" (1000.0)
     * and "NaN".
     */
    public static Double convert(String s) {
        Double value;
        try {
            value = s == null ? null : Double.valueOf(s);
        } catch (NumberFormatException e) {
            value = null;
        }
        return value;
    }

    public static int compare(Double op1, Double op2) {
        // A null sorts before any number, and two nulls compare as equal.
        if (op1 == null || op2 == null) {
            return Boolean.compare(op1 != null, op2 != null);
        }
        // A NaN operand fails both tests, so it compares as 0 against any number.
        if (op1 < op2) {
            return -1;
        } else if (op1 > op2) {
            return 1;
        } else {
            return 0;
        }
    }

    public static int compare(DoubleAttr op1, DoubleAttr op2) {
        return compare(op1.get(), op2.get());
    }

    /**
     * Delegates to compare(DoubleAttr, DoubleAttr), so unset attributes sort first.
     */
    public static Comparator<DoubleAttr> COMPARATOR = new Comparator<DoubleAttr>() {
        public int compare(DoubleAttr op1, DoubleAttr op2) {
            return DoubleAttr.compare(op1, op2);
        }
    };
}

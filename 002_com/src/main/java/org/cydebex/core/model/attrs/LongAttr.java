/*
 * Stores a Long read from text, SQL or JSON and written to JSON under its full name; the calendar
 * attributes build on it, keeping milliseconds or seconds in the value.
 */
package org.cydebex.core.model.attrs;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;

import org.cydebex.core.model.attr.Attr;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Аттрибут, тип данных которого {@link Long}.
 * 
 */
public class LongAttr extends Attr<Long> {

    /**
     * Конструктор.
     * 
     * @param key
     *            ключ аттрибута
     */
    public LongAttr(String key) {
        super(key);
    }

    /**
     * Returns a primitive long, so callers get 0 instead of null.
     */
    public long getZeroIfNull() {
        return isNull() ? 0 : get();
    }

    @Override
    public void set(String value) {
        set(convert(value));
    }

    /**
     * intValue keeps only the low 32 bits: 4294967297L (2^32 + 1) gives 1.
     */
    public Integer getIntegerValue() {
        return isNull() ? null : get().intValue();
    }

    public int getIntegerValueZeroIfNull() {
        return isNull() ? 0 : get().intValue();
    }

    @Override
    public void read(ResultSet rs, int pos) throws SQLException {
        // getLong returns 0 for an SQL NULL, so the getObject check keeps such a column null.
        Long value = rs.getObject(pos) == null || rs.wasNull() ? null : rs.getLong(pos);
        set(value);
    }

    protected void readMethod(JSONObject json, String key) throws JSONException {
        set(json.getLong(key));
    }

    public void write(JSONObject json) throws JSONException {
        json.put(getName(), get());
    }

    /**
     * Long.parseLong rejects null, blanks and decimals with NumberFormatException, and each of
     * these maps to null.
     */
    public static Long convert(String s) {
        Long value;
        try {
            value = Long.parseLong(s);
        } catch (NumberFormatException e) {
            value = null;
        }
        return value;
    }

    public static int compare(Long op1, Long op2) {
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

    public static int compare(LongAttr op1, LongAttr op2) {
        return compare(op1.get(), op2.get());
    }

    /**
     * Delegates to compare(LongAttr, LongAttr), so unset attributes sort before set ones.
     */
    public static Comparator<LongAttr> COMPARATOR = new Comparator<LongAttr>() {
        public int compare(LongAttr op1, LongAttr op2) {
            return LongAttr.compare(op1, op2);
        }
    };
}

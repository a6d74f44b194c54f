/*
 * Stores a BigDecimal filled from text, an SQL column or JSON, and written to JSON under the
 * attribute's full name.
 */
package org.cydebex.core.model.attrs;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.cydebex.core.model.attr.Attr;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Аттрибут, тип данных которого {@link BigDecimal}.
 * 
 */
public class BigDecimalAttr extends Attr<BigDecimal> {

    public BigDecimalAttr(String key) {
        super(key);
    }

    public BigDecimal getZeroIfNull() {
        return isNull() ? BigDecimal.ZERO : get();
    }

    @Override
    public void set(String value) {
        set(convert(value));
    }

    /**
     * intValue drops the fraction, so 2.9 gives 2.
     */
    public Integer getIntegerValue() {
        return isNull() ? null : get().intValue();
    }

    @Override
    public void read(ResultSet rs, int pos) throws SQLException {
        BigDecimal value = rs.getObject(pos) == null || rs.wasNull() ? null : rs.getBigDecimal(pos);
        set(value);
    }

    protected void readMethod(JSONObject json, String key) throws JSONException {
        set(json.getBigDecimal(key));
    }

    public void write(JSONObject json) throws JSONException {
        json.put(getName(), get());
    }

    /**
     * Null or unparsable text such as "abc" gives null, so set(String) then clears the value
     * instead of throwing.
     */
    public static BigDecimal convert(String s) {
        BigDecimal value;
        try {
            value = s == null ? null : new BigDecimal(s);
        } catch (NumberFormatException e) {
            value = null;
        }
        return value;
    }
}

/*
 * Stores a decimal number, parsing it from strings, SQL columns and JSON, and writing it back
 * under the attribute's name.
 */
package org.cydebex.core.model.attrs;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.cydebex.core.model.attr.Attr;
import org.json.JSONException;
import org.json.JSONObject;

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

    public Integer getIntegerValue() {
        // intValue truncates the fraction: 2.9 gives 2.
        return isNull() ? null : get().intValue();
    }

    @Override
    public void read(ResultSet rs, int index) throws SQLException {
        // SQL NULL yields null; getObject runs before wasNull, so wasNull is read after a fetch.
        BigDecimal value = rs.getObject(index) == null ? null : rs.wasNull() ? null : rs.getBigDecimal(index);
        set(value);
    }

    @Override
    protected void readMethod(JSONObject json, String name) throws JSONException {
        set(json.getBigDecimal(name));
    }

    @Override
    public void write(JSONObject json) throws JSONException {
        // org.json removes the key when the value is null, so a later read cleans the attribute.
        json.put(getName(), get());
    }

    /**
     * Null or unparsable text gives null, so set(String) with "abc" clears the value.
     */
    public static BigDecimal convert(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

package org.cydebex.core.model.attrs;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.cydebex.core.model.attr.Attr;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Аттрибут, тип данных которого - массив байт.
 */
public class BytesAttr extends Attr<byte[]> {

    public BytesAttr(String key) {
        super(key);
    }

    /**
     * Setting from a string is ignored and leaves the current value.
     */
    @Override
    public void set(String v) {
        // установка из строки не поддерживается
    }

    @Override
    public void read(ResultSet rs, int pos) throws SQLException {
        // The byte array is stored as returned by the driver; the hash and equality of arrays use
        // identity, not content.
        byte[] value = rs.getObject(pos) == null || rs.wasNull() ? null : rs.getBytes(pos);
        set(value);
    }

    /**
     * Because read(JSONObject) only calls clean when the key is missing, a JSON value present here
     * keeps the old bytes.
     */
    protected void readMethod(JSONObject json, String key) throws JSONException {
        // чтение из JSON не поддерживается
    }

}

package org.cydebex.core.model.attrs;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.cydebex.core.model.attr.Attr;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Логический аттрибут, тип данных {@link Boolean}.
 * 
 */
public class BooleanAttr extends Attr<Boolean> {

    /**
     * Метка "не может быть null".
     */
    private boolean mNotNull = false;

    /**
     * Конструктор.
     * 
     * @param key
     *            ключ аттрибута
     * @param notNull
     *            <code>true</code> - если аттрибут не может быть null
     */
    public BooleanAttr(String key, boolean notNull) {
        super(key);
        mNotNull = notNull;
        // A not-null attribute starts as false, so isFalse is true right after construction.
        if (notNull) {
            set(false);
        }
    }

    public BooleanAttr(String key) {
        this(key, false);
    }

    /**
     * Запрос на метку "не может быть null".
     * 
     * @return <code>true</code> - если аттрибут не может быть null
     */
    public boolean isNotNull() {
        return mNotNull;
    }

    @Override
    public void set(Boolean value) {
        // A not-null attribute turns a null input into false.
        if (value == null && isNotNull()) {
            value = false;
        }
        super.set(value);
    }

    @Override
    public void set(String value) {
        // Any string containing "1" counts as true, e.g. "10" or "-1"; other strings except "true"
        // in any case give false, and null gives false as well.
        if (value != null && value.contains("1")) {
            value = "true";
        }
        set(Boolean.parseBoolean(value));
    }

    @Override
    public void read(ResultSet rs, int pos) throws SQLException {
        // A database integer greater than 0 means true; 0 and negative values mean false.
        Boolean value = rs.getObject(pos) == null || rs.wasNull() ? null : rs.getInt(pos) > 0;
        set(value);
    }

    protected void readMethod(JSONObject json, String key) throws JSONException {
        if (json.has(key)) {
            set(String.valueOf(json.get(key)));
        }
    }

    public void write(JSONObject json) throws JSONException {
        // Written as "1" or "0", and null is written as "0", so null does not survive a write
        // followed by a read.
        json.put(getName(), isTrue() ? "1" : "0");
    }

    /**
     * Запрос на значение <code>true</code>.
     * 
     * @return <code>true</code> - значение установлено и его значение <code>true</code>
     */
    public boolean isTrue() {
        // A null value counts as neither true nor false.
        return isSet() && get() ? true : false;
    }

    /**
     * Запрос на значение <code>false</code>.
     * 
     * @return <code>true</code> - значение установлено и его значение <code>false</code>
     */
    public boolean isFalse() {
        return isSet() && !get() ? true : false;
    }
}

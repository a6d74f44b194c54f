/*
 * Holds one typed value inside a tree of Attrs nodes and keeps two caches in step with it: a hash
 * of the value and an underscore-joined name path. Only setValueMethod and clean assign the value.
 * Both drop the cached hash and call incrementVersion up the parent chain, so group hashes are
 * rebuilt on next use. Subclasses supply parsing from strings, database columns and JSON. The JSON
 * key is the path from getName, which both read and write use.
 */
package org.cydebex.core.model.attr;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.cydebex.core.model.Model;
import org.cydebex.helpers.ExceptionHelper;
import org.cydebex.text.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Attr<T> implements Attributable {

    private final String key;
    private Attrs parent;

    /**
     * Set lazily by getName and reset by setParent. Attrs.setParent reaches every descendant, so
     * moving a subtree renames all of it.
     */
    private String cachedName;

    /**
     * Attribute's value
     */
    private T value;
    /**
     * Null means stale; hashCode fills it lazily and incrementVersion clears it.
     */
    private Integer cachedHash;

    @Override
    public int hashCode() {
        if (cachedHash != null) {
            return cachedHash;
        }

        // A null value hashes to 0, so an unset attribute adds nothing to a parent's sum.
        return cachedHash = isNull() ? 0 : value.hashCode();
    }

    /**
     * Drops this hash and walks up every ancestor so each cached group hash is recomputed.
     */
    protected void incrementVersion() {
        cachedHash = null;
        if (parent != null) {
            parent.incrementVersion();
        }
    }

    public Attr(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setParent(Attrs parent) {
        this.parent = parent;
        cachedName = null;
    }

    @Override
    public Attrs getParent() {
        return parent;
    }

    /**
     * Collects keys from this attribute upward, stopping before the first Model ancestor or at the
     * root, then reverses them. Example: key price under group item under a Model gives
     * item_price.
     */
    public String getName() {
        if (cachedName != null) {
            return cachedName;
        }
        List<String> lst = new ArrayList<>();
        lst.add(getKey());

        Attrs curParent = getParent();
        while (curParent != null && !(curParent instanceof Model)) {
            lst.add(curParent.getKey());
            curParent = curParent.getParent();
        }

        String[] arr = new String[lst.size()];
        int i = lst.size() - 1;
        int j = 0;
        while (i >= 0) {
            arr[j++] = lst.get(i--);
        }

        return cachedName = TextUtils.join("_", arr);
    }

    /**
     * Get attribute's value.
     *
     * @return value
     */
    public T get() {
        return value;
    }

    /**
     * Set attribute's value from String.
     */
    public abstract void set(String value);

    /**
     * Single write path for set(T); subclasses that override set(T) still end here through
     * super.set.
     */
    protected void setValueMethod(T value) {
        this.value = value;
        incrementVersion();
    }

    /**
     * Set attribute's value.
     *
     * @param value
     */
    public void set(T value) {
        setValueMethod(value);
    }

    /**
     * Goes through the overridable set(T), so a subclass's rules, such as not-null or allowed
     * values, apply to the copied value.
     */
    public void set(Attr<T> attr) {
        set(attr.get());
    }

    /**
     * Set initial attribute's value.
     */
    protected void init(T value) {
        set(value);
    }

    /**
     * Reads attribute's value from DB.
     *
     * @param rs
     * @param index
     * @throws SQLException
     */
    public abstract void read(ResultSet rs, int index) throws SQLException;

    protected abstract void readMethod(JSONObject json, String name) throws JSONException;

    /**
     * Reads attribute's value from JSON object; cleans it when missing or unreadable.
     *
     * @param json
     * @param name
     */
    public void read(JSONObject json, String name) {
        if (json.has(name)) {
            try {
                readMethod(json, name);
            } catch (JSONException e) {
                // The parse error is printed and swallowed; callers never see the JSONException.
                e.printStackTrace();
                clean();
            }
        } else {
            clean();
        }
    }

    /**
     * Uses getName as the JSON key, the same key subclasses pass to put in write.
     */
    public final void read(JSONObject json) {
        read(json, getName());
    }

    public void write(JSONObject json) throws JSONException {
        // Base behaviour for attributes with no JSON form; the attribute name is passed along for
        // the message.
        ExceptionHelper.throwImplementationIsNecessary("Implementation is necessary. AttrName=" + getName());
    }

    /**
     * Removes value.
     */
    public void clean() {
        value = null;
        incrementVersion();
    }

    /**
     * Check for null attribute's value.
     *
     * @return boolean
     */
    public boolean isNull() {
        return value == null;
    }

    public boolean isSet() {
        return !isNull();
    }

    public String toString() {
        return getName() + "{" + (isNull() ? "null" : get().toString()) + "}";
    }

    public String toHashPart() {
        return isNull() ? "null" : get().toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Another Attr is compared by its value, and any other object against the raw value. So an
        // IntegerAttr holding 5 equals Integer 5, and a null value equals null.
        if (obj instanceof Attr) {
            return equals(((Attr<?>) obj).get());
        }

        T curValue = get();
        if (curValue == null && obj == null) {
            return true;
        } else if (curValue != null) {
            return curValue.equals(obj);
        }
        return false;
    }

    @Override
    public Attr<T> clone() throws CloneNotSupportedException {
        // Object.clone copies fields only: the copy shares the value, parent and both caches with
        // this one.
        return (Attr<T>) super.clone();
    }
}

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

/**
 * Attr - атрибут Model.
 * 
 * @param <T>
 *            тип данных атрибута
 */
public abstract class Attr<T> implements Attributable {

    /**
     * Ключ аттрибута.
     */
    private final String mKey;

    /**
     * Родительский набор аттрибутов.
     */
    private Attrs mParent;

    /**
     * Имя аттрибута, полный путь.
     */
    private String mName;

    /**
     * Значение.
     */
    private T mValue;

    /**
     * Хеш код значения аттрибута.
     */
    private Integer mHashCode;

    public Attr(String key) {
        mKey = key;
    }

    @Override
    public int hashCode() {
        if (mHashCode != null) {
            return mHashCode;
        }
        // The hash is cached until incrementVersion clears it; a null value hashes to 0, the same
        // as a value whose own hash is 0.
        return mHashCode = isNull() ? 0 : mValue.hashCode();
    }

    /**
     * Increment attribute version. Инкремент версии аттрибута.
     */
    protected void incrementVersion() {
        // Dropping the cached hash and walking up the parents keeps every enclosing Attrs from
        // returning a stale hash after this value changes.
        mHashCode = null;
        if (mParent != null) {
            mParent.incrementVersion();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getKey() {
        return mKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setParent(Attrs parent) {
        mParent = parent;
        // The cached full name depends on the parent chain, so it is rebuilt on the next getName
        // call.
        mName = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Attrs getParent() {
        return mParent;
    }

    /**
     * Полный путь аттрибута вместе с ключами всех родителей
     *
     * @return путь
     */
    public String getName() {
        // The name is cached; it is cleared only by setParent, so a change of key higher up the
        // chain is not seen here.
        if (mName != null) {
            return mName;
        }
        // собрать ключи иерархии в список
        List<String> list = new ArrayList<>();
        list.add(getKey());

        Attrs parent = getParent();
        // Keys are collected from this attribute upward and stop at the first Model, so the
        // model's own key never appears in the name.
        while (parent != null && !(parent instanceof Model)) {
            list.add(parent.getKey());
            parent = parent.getParent();
        }

        // перевернуть список и перегнать в массив строк
        String[] keys = new String[list.size()];
        // Reverse order gives outermost first, e.g. keys collected as "id","addr" become
        // "addr_id".
        int i = list.size() - 1;
        int j = 0;
        while (i >= 0) {
            keys[j] = list.get(i);
            i--;
            j++;
        }
        return mName = TextUtils.join("_", keys);
    }

    /**
     * Получить значение.
     * 
     * @return значение
     */
    public T get() {
        return mValue;
    }

    /**
     * Установить значение из строки.
     * 
     * @param value
     *            значение
     */
    public abstract void set(String value);

    /**
     * Установить значение.
     * 
     * @param value
     *            новое значение
     */
    protected void setValueMethod(T value) {
        // Every value change goes through here so the hash cache and the parents' caches are
        // reset.
        mValue = value;
        incrementVersion();
    }

    /**
     * Установить значение.
     * 
     * @param value
     *            новое значение
     */
    public void set(T value) {
        setValueMethod(value);
    }

    public void set(Attr<T> attr) {
        set(attr.get());
    }

    /**
     * Инициализировать значение при конструировании модели
     * 
     * Суть в том, что для некоторых наборов Attributeable значение по умолчанию отличается от null.
     *
     * @param value
     *            первоначальное значение
     */
    protected void init(T value) {
        set(value);
    }

    /**
     * Чтение аттрибута из набора результатов базы данных Sql.
     * 
     * @param rs
     *            набор результатов
     * @param columnIndex
     *            индекс колонки
     * @throws SQLException
     */
    public abstract void read(ResultSet rs, int columnIndex) throws SQLException;

    /**
     * Чтение значения из JSON.
     */
    protected abstract void readMethod(JSONObject json, String key) throws JSONException;

    /**
     * A missing key, or a JSON value that fails to parse, leaves the attribute null (via clean)
     * rather than keeping the old value.
     */
    public void read(JSONObject json, String key) {
        if (json.has(key)) {
            try {
                readMethod(json, key);
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        clean();
    }

    public final void read(JSONObject json) {
        read(json, getName());
    }

    /**
     * Запись аттрибута в JSON.
     */
    public void write(JSONObject json) throws JSONException {
        // Subclasses that can be written must override this; the base version always throws.
        String msg = "Implementation is necessary. AttrName=" + getName();
        ExceptionHelper.throwImplementationIsNecessary(msg);
    }

    /**
     * Установка атрибута в null.
     */
    public void clean() {
        mValue = null;
        incrementVersion();
    }

    /**
     * Запрос на значении null.
     * 
     * @return <code>true</code> - если значение null
     */
    public boolean isNull() {
        return mValue == null;
    }

    /**
     * Запрос на то, что значение установлено (не null).
     * 
     * @return <code>true</code> - если значение установлено.
     */
    public boolean isSet() {
        return !isNull();
    }

    /**
     * Строковое представление.
     * 
     * @return представление
     */
    @Override
    public String toString() {
        // For example, an attribute named "addr_id" holding 5 prints as addr_id{5}.
        return getName() + "{" + (isNull() ? "null" : get().toString()) + "}";
    }

    public String toHashPart() {
        if (isNull()) {
            return "null";
        }
        return get().toString();
    }

    /**
     * Правила сравнения двух объектов.
     * 
     * @param other
     *            сравниваемый объект
     * 
     * @return <code>true</code> - в случае равенства
     * @see Object#equals(Object)
     */
    @SuppressWarnings({
            "unchecked",
            "rawtypes"
    })
    @Override
    public boolean equals(Object other) {
        if (other instanceof Attr) {
            // Comparing with another Attr compares values only; keys and names are ignored.
            return this.equals(((Attr) other).get());
        }
        T val = get();

        // если оба поля равны null, то сравнение корректно
        if (val == null && other == null) {
            return true;
        }

        // иначе сравнить значение с объектом
        if (val != null) {
            // Because an Attr may equal a raw value, this relation is not symmetric: the raw
            // value's own equals will not match the Attr.
            return val.equals(other);
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Attr<T> clone() throws CloneNotSupportedException {
        // The clone is shallow: it shares the value object and parent with the source, and keeps
        // the cached hash and name.
        Attr<T> attr = (Attr<T>) super.clone();
        return attr;
    }

}

package com.dradara.sdk.properties;

public interface IPropertyItem<T> extends IProperty {

    T getDefault();

    void setDefault(T def);

    T get();

    void set(T value);

    /**
     * Turns a stored string from save back into a value.
     */
    T parse(String value);

    /**
     * @return the current value in string form, suitable for storing
     */
    String save();

}

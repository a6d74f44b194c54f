/*
 * Holds one typed value of a State, with an optional default. A successful set reports the old and
 * new value to the owning State, which wraps them in a StateChangeEvent and advances its session.
 */
package org.cydebex.core.state;

import java.util.Objects;

public abstract class StateValue<T> {

    private final State mOwner;
    private T mValue;
    private T mDefault = null;

    public StateValue(State owner, T value, T defValue) {
        this.mOwner = owner;
        this.mValue = value;
        this.mDefault = defValue;
    }

    public T getDefault() {
        return mDefault;
    }

    protected void setDefault(T defValue) {
        this.mDefault = defValue;
    }

    public boolean isValid(T newValue) {
        if (newValue == null && getDefault() != null) {
            return false;
        }
        return true;
    }

    public T get() {
        // A null stored value reads as the default when a default is set.
        if (mValue == null && getDefault() != null) {
            return getDefault();
        }
        return mValue;
    }

    public boolean set(T newValue) {
        // Null is replaced by the default before validation, so with default 0, set(null) becomes
        // set(0); a value equal to the current one by Objects.equals returns false and sends no
        // event.
        if (newValue == null) {
            newValue = getDefault();
        }

        if (!isValid(newValue)) {
            return false;
        }

        if (Objects.equals(newValue, mValue)) {
            return false;
        }

        T oldValue = mValue;
        mValue = newValue;

        onChange(oldValue, newValue);

        return true;
    }

    /**
     * Событие изменения {@link #set} объекта.
     *
     * @param oldValue старое значение
     * @param newValue новое значение
     */
    protected void onChange(T oldValue, T newValue) {
        // Reaches the owner's onStateValueChanged, which advances the owner's session and notifies
        // its callbacks.
        mOwner.onStateValueChanged(this, oldValue, newValue);
    }
}

/*
 * Holds one value of a State, with an optional default that stands in for null, and reports each
 * real change back to the owning State.
 */
package org.cydebex.core.state;

import java.util.Objects;

/**
 * StateValue contains the value and triggers method when its change occurs.
 *
 * @param <T> Value type
 */
public abstract class StateValue<T> {
    private final State state;
    private T value;
    private T defaultValue = null;

    /**
     * The constructor stores value as given, with no validation and no onChange call.
     */
    public StateValue(State state, T value, T defaultValue) {
        this.state = state;
        this.value = value;
        this.defaultValue = defaultValue;
    }

    public T getDefault() {
        return defaultValue;
    }

    protected void setDefault(T newDefaultValue) {
        defaultValue = newDefaultValue;
    }

    public boolean isValid(T value) {
        if (value == null && getDefault() != null) {
            return false;
        }
        return true;
    }

    public T get() {
        if (value == null && getDefault() != null) {
            return getDefault();
        }
        return value;
    }

    /**
     * A null newValue is replaced by the default before validation. An equal value returns false
     * without calling onChange, so listeners hear only real changes. The field is updated before
     * onChange runs.
     */
    public boolean set(T newValue) {
        T value = newValue == null ? getDefault() : newValue;
        if (!isValid(value)) {
            return false;
        } else if (Objects.equals(value, this.value)) {
            return false;
        }

        T oldValue = this.value;
        this.value = value;

        onChange(oldValue, value);

        return true;
    }

    protected void onChange(T oldValue, T newValue) {
        state.notifyStateChanged(this, oldValue, newValue);
    }
}

package org.cydebex.core.state;

/**
 * Интерфейс обратного вызова при изменения значения
 */
public interface ValueChangeCallback {
    /**
     * Вызывается при изменении значения.
     *
     * @param stateValue ссылка на источник значения
     * @param oldValue   значение до обновления
     * @param newValue   значение после обновления
     */
    void onValueChanged(StateValue stateValue, Object oldValue, Object newValue);
}

package com.dradara.sdk.data;

/**
 * Сенсор температуры.
 */
public interface ITemperatureSensor extends ISensor {
}

package com.dradara.sdk.data;

/**
 * Сенсор наклона.
 */
public interface ITiltSensor extends ISensor {
}

package com.dradara.sdk.data;

/**
 * Сенсор оборотов колеса.
 */
public interface IWheelSensor extends ISensor {
}

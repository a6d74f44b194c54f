package com.dradara.sdk.data;

/**
 * Сенсор скорости.
 */
public interface ISpeedSensor extends ISensor {
}

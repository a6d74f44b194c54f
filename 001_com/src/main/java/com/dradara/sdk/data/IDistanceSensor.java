package com.dradara.sdk.data;

/**
 * Сенсор пройденного расстояния.
 */
public interface IDistanceSensor extends ISensor {
}

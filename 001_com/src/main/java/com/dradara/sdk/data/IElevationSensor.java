package com.dradara.sdk.data;

/**
 * Сенсор высоты.
 */
public interface IElevationSensor extends ISensor {
}

package com.dradara.sdk.data;

/**
 * Сенсор метеоданных.
 */
public interface IMeteoSensor extends ISensor {
}

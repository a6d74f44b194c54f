package com.dradara.sdk.data;

/**
 * Сенсор электрических величин.
 */
public interface IElectricSensor extends ISensor {
}

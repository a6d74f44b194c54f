package com.dradara.sdk.data;

/**
 * Сенсор напряжения и тока.
 */
public interface IWattSensor extends ISensor {
}

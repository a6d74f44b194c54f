package com.dradara.sdk.data;

/**
 * Сенсор каденса.
 */
public interface ICadencSensor extends ISensor {
}

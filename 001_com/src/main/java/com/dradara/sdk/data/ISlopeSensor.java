package com.dradara.sdk.data;

/**
 * Сенсор уклона.
 */
public interface ISlopeSensor extends ISensor {
}

package com.dradara.sdk.data;

/**
 * Сенсор давления.
 */
public interface IPressureSensor extends ISensor {
}

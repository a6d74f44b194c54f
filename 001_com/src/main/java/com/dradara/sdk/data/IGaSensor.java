package com.dradara.sdk.data;

/**
 * Сенсор углов.
 */
public interface IGaSensor extends ISensor {
}

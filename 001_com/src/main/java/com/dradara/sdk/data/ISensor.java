package com.dradara.sdk.data;

/**
 * Сенсор источника: ряд атомов одного типа.
 */
public interface ISensor {

    long getId();

    /** Начало данных во времени устройства (raw), мс. */
    long getStartTimeRaw();

    /**
     * Together with getStartTimeRaw, this gives the span of the sensor's data.
     */
    long getDuration();
}

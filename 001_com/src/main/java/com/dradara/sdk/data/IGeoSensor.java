package com.dradara.sdk.data;

/**
 * Сенсор координат.
 */
public interface IGeoSensor extends ISensor {

    /** Ближайший доступный уровень Zoom, начиная с запрошенного. */
    int approximateZoom(int zoom);

    /** Границы трека, либо {@code null}, если точек нет. */
    LandBounds queryLandBounds();
}

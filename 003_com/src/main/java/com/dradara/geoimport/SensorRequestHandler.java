/*
 * Callback for asking that a geo sensor be processed at a target zoom level; NOOP accepts requests
 * and does nothing.
 */
package com.dradara.geoimport;

import com.dradara.sensor.GeoSensor;
import com.dradara.geo.state.ZoomLevel;

@FunctionalInterface
public interface SensorRequestHandler {
    /** Заглушка: запросы к сенсорам молча игнорируются. */
    SensorRequestHandler NOOP = (source, target) -> {};

    void request(GeoSensor sensor, ZoomLevel target);
}

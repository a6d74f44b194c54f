package com.dradara.geoimport;

import com.dradara.project.model.GeoRecord;
import com.dradara.geo.state.ZoomLevel;

@FunctionalInterface
public interface SensorRequestHandler {
    /** Заглушка: запросы к сенсорам молча игнорируются. */
    SensorRequestHandler NOOP = (source, target) -> {};

    void request(GeoRecord sensor, ZoomLevel target);
}

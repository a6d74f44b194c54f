package com.dradara.core.project.source.sensor.types;

import java.util.List;

/**
 * Keys of the sensor types, in the order Sensor.getType() tells them apart.
 */
public final class SensorTypes {

    public static final List<String> KNOWN_TYPES = List.of("geo", "distance", "speed", "elevation", "slope", "wheel",
            "cadenc", "meteo", "ga", "watt", "pressure", "temperature", "tilt", "electric");

    private SensorTypes() {
    }
}

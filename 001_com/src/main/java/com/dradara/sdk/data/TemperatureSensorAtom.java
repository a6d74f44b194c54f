/*
 * Temperature atom, linearly interpolated in doubles when sliced at a moment inside its segment.
 */
package com.dradara.sdk.data;

/**
 * Температура, °C.
 */
public class TemperatureSensorAtom extends SensorAtom {

    public double temperature;
    public double temperatureDelta;

    public TemperatureSensorAtom() {
    }

    /** Копия {@code src} на момент {@code time}. */
    public TemperatureSensorAtom(TemperatureSensorAtom src, long time) {
        super(src, time);
        // Example: 20.0 with delta 4.0 over 1000 ms, sliced 250 ms in, gives 21.0 and delta 3.0.
        temperature = lerp(src.temperature, src.temperatureDelta, progress(src, time));
        temperatureDelta = src.temperature + src.temperatureDelta - temperature;
    }
}

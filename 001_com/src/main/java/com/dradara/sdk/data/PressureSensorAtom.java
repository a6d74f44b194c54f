/*
 * Pressure atom, interpolated linearly over its segment when sliced at a moment.
 */
package com.dradara.sdk.data;

/**
 * Давление.
 */
public class PressureSensorAtom extends SensorAtom {

    public int pressure;
    public int pressureDelta;

    public PressureSensorAtom() {
    }

    /** Копия {@code src} на момент {@code time}. */
    public PressureSensorAtom(PressureSensorAtom src, long time) {
        super(src, time);
        pressure = lerp(src.pressure, src.pressureDelta, progress(src, time));
        // Rebuilt from src's end value, so lerp's rounding never moves the slice's end.
        pressureDelta = src.pressure + src.pressureDelta - pressure;
    }
}
